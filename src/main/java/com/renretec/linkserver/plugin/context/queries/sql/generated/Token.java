/*
 * Holds one token of the query text, with its position and two links to other Token objects.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * A token of the query text: its kind (one of SqlParserConstants), its text, and the 1-based line
 * and column of its first and last characters.
 */
public class Token
{
  public int kind;
  public int beginLine;
  public int beginColumn;
  public int endLine;
  public int endColumn;
  public String image;
  /**
   * Index of the first character in the query text.
   */
  public int offset;
  public Token next;
  public Token specialToken;
  
  public Token()
  {
  }
  
  /**
   * Only the kind and text are set here. The positions and offset stay 0, and next and
   * specialToken stay null.
   */
  public Token(int kind, String image)
  {
    this.kind = kind;
    this.image = image;
  }
  
  @Override
  public String toString()
  {
    // Returns null when image was never set.
    return image;
  }
}
