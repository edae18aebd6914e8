package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed expression.
 */
abstract class Node
{
  abstract Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException;
  
  void collectReferences(List<Reference> references)
  {
  }
  
  abstract void dump(StringBuilder sb, String indent);
  
  List<Node> getChildren()
  {
    return Collections.emptyList();
  }
  
  static class Literal extends Node
  {
    private final Object value;
    
    Literal(Object value)
    {
      this.value = value;
    }
    
    Object getValue()
    {
      return value;
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment)
    {
      return value;
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Literal: ").append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
      sb.append(value != null ? " (" + value.getClass().getSimpleName() + ")" : "").append('\n');
    }
  }
  
  static class ReferenceNode extends Node
  {
    private final Reference reference;
    
    ReferenceNode(Reference reference)
    {
      this.reference = reference;
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
      return evaluator.resolveReference(reference, environment);
    }
    
    @Override
    void collectReferences(List<Reference> references)
    {
      references.add(reference.clone());
      
      for (Object param : reference.getParameters())
      {
        if (param instanceof Expression)
        {
          try
          {
            ((Expression) param).getRoot().collectReferences(references);
          }
          catch (SyntaxErrorException ex)
          {
            // A parameter that does not parse holds no references
          }
        }
      }
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Reference: ").append(reference.getImage()).append('\n');
    }
  }
  
  static class FunctionCall extends Node
  {
    private final String name;
    private final List<Node> arguments;
    
    FunctionCall(String name, List<Node> arguments)
    {
      this.name = name;
      this.arguments = arguments;
    }
    
    String getName()
    {
      return name;
    }
    
    @Override
    List<Node> getChildren()
    {
      return arguments;
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
      Object[] values = new Object[arguments.size()];
      for (int i = 0; i < values.length; i++)
      {
        values[i] = arguments.get(i).evaluate(evaluator, environment);
      }
      return evaluator.callFunction(name, environment, values);
    }
    
    @Override
    void collectReferences(List<Reference> references)
    {
      for (Node argument : arguments)
      {
        argument.collectReferences(references);
      }
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Function: ").append(name).append('\n');
      for (Node argument : arguments)
      {
        argument.dump(sb, indent + "  ");
      }
    }
  }
  
  static class Unary extends Node
  {
    private final String operator;
    private final Node operand;
    
    Unary(String operator, Node operand)
    {
      this.operator = operator;
      this.operand = operand;
    }
    
    @Override
    List<Node> getChildren()
    {
      return Collections.singletonList(operand);
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
      return Operations.unary(operator, operand.evaluate(evaluator, environment));
    }
    
    @Override
    void collectReferences(List<Reference> references)
    {
      operand.collectReferences(references);
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Operator: ").append(operator).append('\n');
      operand.dump(sb, indent + "  ");
    }
  }
  
  static class Binary extends Node
  {
    private final String operator;
    private final Node left;
    private final Node right;
    
    Binary(String operator, Node left, Node right)
    {
      this.operator = operator;
      this.left = left;
      this.right = right;
    }
    
    @Override
    List<Node> getChildren()
    {
      return Arrays.asList(left, right);
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
      Object l = left.evaluate(evaluator, environment);
      
      // Logical operators do not evaluate the right operand once the left one decides
      if (operator.equals("&&"))
      {
        return Operations.toBoolean(l) && Operations.toBoolean(right.evaluate(evaluator, environment));
      }
      if (operator.equals("||"))
      {
        return Operations.toBoolean(l) || Operations.toBoolean(right.evaluate(evaluator, environment));
      }
      
      return Operations.binary(operator, l, right.evaluate(evaluator, environment));
    }
    
    @Override
    void collectReferences(List<Reference> references)
    {
      left.collectReferences(references);
      right.collectReferences(references);
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Operator: ").append(operator).append('\n');
      left.dump(sb, indent + "  ");
      right.dump(sb, indent + "  ");
    }
  }
  
  static class Conditional extends Node
  {
    private final Node condition;
    private final Node first;
    private final Node second;
    
    Conditional(Node condition, Node first, Node second)
    {
      this.condition = condition;
      this.first = first;
      this.second = second;
    }
    
    @Override
    List<Node> getChildren()
    {
      return Arrays.asList(condition, first, second);
    }
    
    @Override
    Object evaluate(Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
      return Operations.toBoolean(condition.evaluate(evaluator, environment)) ? first.evaluate(evaluator, environment) : second.evaluate(evaluator, environment);
    }
    
    @Override
    void collectReferences(List<Reference> references)
    {
      condition.collectReferences(references);
      first.collectReferences(references);
      second.collectReferences(references);
    }
    
    @Override
    void dump(StringBuilder sb, String indent)
    {
      sb.append(indent).append("Conditional").append('\n');
      condition.dump(sb, indent + "  ");
      first.dump(sb, indent + "  ");
      second.dump(sb, indent + "  ");
    }
  }
}
