/*
 * SqlParser throws it with the offending token for every grammar or lexical error; the token-less
 * constructors leave currentToken null.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * The query text does not follow the grammar; the message tells what was found and where.
 */
public class ParseException extends Exception
{
  public Token currentToken;
  
  public ParseException()
  {
  }
  
  public ParseException(String message)
  {
    super(message);
  }
  
  public ParseException(Token token, String message)
  {
    super(message);
    this.currentToken = token;
  }
}
