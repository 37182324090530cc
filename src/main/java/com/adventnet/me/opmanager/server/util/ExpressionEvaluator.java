/*
 * Evaluates numeric expressions written over OID names, such as "sum(ifInOctets)+5".
 * convert_toPostFix turns the infix text into a Vector of postfix tokens using an operator stack.
 * evaluateExpr walks that Vector with an operand stack, replacing each name with its value from a
 * map, where a value is a numeric String or a Vector of them; getOIDsFromExpression lists the
 * names a caller has to supply. Intermediate results travel as Strings formatted by
 * numberFormatter, and failures print to standard output and yield null.
 */
package com.adventnet.me.opmanager.server.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class ExpressionEvaluator
{
	
	/**
	 * Formats each operator result with no grouping, a dot separator, at most three fraction
	 * digits and no leading zero, so 2/3 becomes ".667" and 8 becomes "8"; isNumber and
	 * isValidNumericVal both accept that form.
	 */
	NumberFormat numberFormatter = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.US));
	
	public ExpressionEvaluator(){}	
	
	public Vector convert_toPostFix(String expression)
	{
		Vector postfixForm = new Vector();
		Stack operStack = new Stack();
		operStack.push("#");
		String prevTok="",token="";
		boolean unaryFlag=false,firstToken=true,operFlag=false,left_Paren=false;
		// Spaces are delimiters here and come back as separate " " tokens, which are skipped
		// below.
		StringTokenizer expr = new StringTokenizer(expression+"#","+-*/^%()<>|:#, ",true);
		
		do
		{
			token=expr.nextToken();
			if( !token.equals(" "))
			{
				
				if(bi_oper(token)) //bi operators are === "+-*/^%<>|:,"
				{ 
					prevTok=(String) operStack.pop();
					// A minus is unary at the start, right after "(" or right after another
					// operator; nothing is pushed, and the next operand or "(" rewrites it as a
					// subtraction from zero, so "-x" becomes 0 x - and "a*-b" becomes a 0 b - *.
					if (token.equals("-") && (left_Paren || operFlag || firstToken))
					{
						//a '-' at this position is a unary minus
						unaryFlag=true; 		operFlag=false; left_Paren=false; firstToken=false;
						operStack.push(prevTok); 
						continue;
					}
					
					// Operators of equal or higher priority are emitted first, which makes each
					// level left-associative: "a-b-c" gives a b - c -.
					while(priority(prevTok)>=priority(token))
					{ 
						postfixForm.addElement(prevTok);
						prevTok=(String) operStack.pop();
					}
					
					operStack.push(prevTok);		
					
					// A comma flushes the current argument's operators down to its "(", so
					// "max(a+1,b)" becomes a 1 + b max.
					if( !token.equals(",")) operStack.push(token);//No particular use to push ',' in stack//not required
					
					operFlag=true; 		left_Paren=false;
				}	
				
				else if ( unary_oper(token) )
				{
					// sum is pushed without popping anything, and its priority 7 makes the next
					// binary operator or the final "#" emit it, so "sum(x)+5" gives x sum 5 +.
					operStack.push(token); 		operFlag=false; left_Paren=false;			
				}
				else if ( spl_oper(token) ) //spl operators are == "min max"
				{
					// min and max are written as prefix names but are placed like binary operators
					// of priority 6, popping any pending sum, min or max.
					prevTok=(String) operStack.pop();//Same as for bi operators
					while(priority(prevTok)>=priority(token))
					{
						postfixForm.addElement(prevTok);
						prevTok=(String) operStack.pop();
					}
					operStack.push(prevTok);
					operStack.push(token); 		operFlag=false; left_Paren=false;
				}
				else if(token.equals("("))
				{
					if(unaryFlag) //if unary minus is present, convert to binary '-' operator
					{
						postfixForm.addElement("0");
						operStack.push("-");
						unaryFlag=false;
					}
					
					operStack.push(token); 		operFlag=false; left_Paren=true;
				}
				else if(token.equals(")")) //pop the operators stacked since the matching '(' and append them to the postfix form
				{
					prevTok=(String) operStack.pop();
					
					while( !prevTok.equals("("))
					{
						postfixForm.addElement(prevTok);
						prevTok=(String) operStack.pop();
					}	
					operFlag=false; left_Paren=false;
				}
				else if ( token.equals("#") )	 
				{	
					prevTok=(String) operStack.pop();//pop all remaining operators up to the start marker into the postfix form
					while( !prevTok.equals("#"))
					{
						postfixForm.addElement(prevTok);
						prevTok=(String) operStack.pop();
					}	
					operFlag=false; left_Paren=false;
				}
				else //an range OID or object id
				{
					if(unaryFlag) //if unary minus present, convert to binary-operation
					{
						postfixForm.addElement("0"); //add the string 0 to be subtracted from the operand 
						postfixForm.addElement(token); 
						postfixForm.addElement("-"); 
						unaryFlag=false;
					}
					else postfixForm.addElement(token);
					
					operFlag=false; left_Paren=false;
				}
				
				firstToken=false;
			}
		} while( !token.equals("#"));
		return postfixForm;
	}
	
	/**
	 * Returns null when postfixForm is null, a name is missing from variablesHash, an operator
	 * returns null, or the final value is not numeric.
	 */
	public Double evaluateExpr (Vector postfixForm, HashMap variablesHash) 
	{
		
		Stack exprStack = new Stack();
		if(postfixForm == null) 
		{
			err_msg("String not proper",null);
			return null;
		}
		Enumeration enu = postfixForm.elements();
		Object operand1 = null;
		Object operand2 = null;
		
		while(enu.hasMoreElements()) 
		{
			
			String token = (String)enu.nextElement();
			
			if(isNumber(token))
			{           
				exprStack.push(token); 
			}
			else if(oper(token))  
			{
				operand1 = exprStack.pop(); 
				operand2 = exprStack.pop();
				
				// Stack.pop throws on an empty stack instead of returning null. A null here is
				// therefore an earlier applyOperator result from division by zero or an unparsable
				// operand, and operand1 is the right-hand value.
				if (operand1 == null || operand2 == null) 
				{
					err_msg("Null obtained while calculating expression OID",null);
					return null; // problem perhaps in validating the expr OID
				}
				exprStack.push((Object)applyOperator(operand1, operand2, token));
			}
			
			else if (unary_oper(token)) 
			{
				operand1 = exprStack.pop();
				if (operand1 == null)
				{
					err_msg("Null obtained while calculating expression OID",null);
					return null; //problem perhaps in validating the expr OID
				}
				exprStack.push((Object)applyUnaryOperator(operand1, token));
				
			}
			
			else
			{
				
				// $DELTA pushes no value, so an operator applied to it takes its operand from
				// further down the stack.
				if(token.equals("$DELTA")) 
				{
					
					continue;
				}
				
				Object val = variablesHash.get(token);
				if (val == null) 
				{
					Object []args = {token};
					err_msg("Null obtained for {0} during polling",args);
					return null;
					
				} else {
					
					exprStack.push(val);
				}
			}
		}
		Object val = exprStack.pop(); 
		
		if (val == null)
		{   
			err_msg("Null obtained while calculating expression OID",null); 
			return null; 
		}
		Double value = null;   
		// A Vector ends on top only when no operator consumed a multi-valued variable; only its
		// first element is used, whereas sum adds all of them.
		if(val instanceof Vector) value = new Double(((Vector)val).elementAt(0)+"");
		else if(isValidNumericVal((String) val)) value = new Double(val+"");
		return value;
	}
	
	
	
	public boolean isValidNumericVal(String value) 
	{
		return Pattern.matches("[-+]?\\d*\\.?\\d+", value); 
	}
	
	
	
	
	/**
	 * Returns operand names in order of appearance with duplicates kept; numbers as isNumber sees
	 * them, min, max and $-prefixed tokens are left out.
	 */
	public String[] getOIDsFromExpression(String expr) 
	{
		
		// Unlike convert_toPostFix, this tokenizer does not return delimiters, and any token that is not
		// a number, min, max or starts with "$" is treated as an OID. "sum" counts as an OID here.
		StringTokenizer exprTokens =  new StringTokenizer(expr,"+-*/^%()<>|:, ");
		Vector oids = new Vector();
		
		while(exprTokens.hasMoreTokens()) 
		{
			
			String tok = exprTokens.nextToken();
			
			if(spl_oper(tok) || isNumber(tok) || tok.startsWith(new String("$"))) continue;
			else
			{
				oids.add(tok);
			}
		}
		
		String[] stroids = new String[oids.size()];
		stroids = (String[]) oids.toArray(stroids);
		return stroids;
	}
	
	
	
	
	/**
	 * Only "sum" is handled: a Vector is added up, so [1,2,3.5] gives "6.5", and a single value is
	 * returned as is; any other op formats 0.
	 */
	private String applyUnaryOperator(Object operand, String op) 
	{
		
		Vector allVals = null;
		double result = 0;       
		
		if(op.equals("sum")) 
		{
			if(operand instanceof Vector)
			{
				allVals = (Vector) operand;
				Enumeration valEnu = allVals.elements();
				while(valEnu.hasMoreElements()) 
				{
					Object val = valEnu.nextElement();
					result = result + Double.parseDouble(val.toString());
				}
			}
			else
			{
				result = Double.parseDouble(operand.toString());
			}
		}
		
		return numberFormatter.format(result);
	}
	
					
	/**
	 * Vector operands are summed first, so a multi-valued variable acts as its total in any binary
	 * operator; a parse failure returns null.
	 */
	private String applyOperator(Object operand1, Object operand2, String op) 
	{
		double value1 =0.0;    double value2 =0.0; 
		try
		{
		if (operand1 instanceof Vector)
		{
			Vector vect1 = (Vector) operand1;
			for(int i=0;i<vect1.size();i++) 
			{
				value1 = value1 + Double.parseDouble(vect1.elementAt(i).toString());
			}
		} 
		else
		{
			value1 = Double.parseDouble(operand1.toString());
		}
		
		if(operand2 instanceof Vector)
		{
			Vector vect2 = (Vector) operand2;
			for(int j=0;j<vect2.size();j++)
			{
				value2 = value2 + Double.parseDouble(vect2.elementAt(j).toString());
			}
		}
		else
		{
			value2 = Double.parseDouble(operand2.toString());
		}
	}
	catch(NumberFormatException nfe)
	{
		System.out.println("NumberFormatException"+nfe.getMessage());
		return null;
	}
		double result = 0;
		// The zero checks under "/" and "%" take the inner else, and the next else continues the
		// chain. Bitwise operators work on the long part of each value: "<" and ">" shift, "|" is
		// or, "^" is xor and ":" is and, so 6:3 gives 2 and 1<4 gives 16.
		if(op.equals("*")) result =value2 * value1;
		else if(op.equals("/")) if(value1==0) 
		{		
			err_msg("Can't Proceed Since a Divide by Zero Operation attempted", null);
			return null;
		} 
		else result = value2 / value1;
		
		else if(op.equals("+")) result = value2 + value1;
		else if(op.equals("-")) result = value2 - value1;
		
		else if(op.equals("%")) if (value1==0) 
		{
			err_msg("Can't Proceed Since a Divide by Zero Operation attempted", null);
			return null;
		} else result = value2 % value1;
		else if(op.equals(">")) result =((long)value2) >> ((int)(long)value1);
		else if(op.equals("<")) result =((long)value2) << ((int)(long)value1);
		else if(op.equals("|")) result = ((long)value2) | ((long)value1);
		else if(op.equals("^")) result = ((long)value2) ^ ((long)value1);
		else if(op.equals(":")) result = ((long)value2) & ((long)value1);  
		else if(op.equals("max")) result = value1 >= value2 ? value1 : value2; 
		else if(op.equals("min")) result = value1 <= value2 ? value1 : value2; 
		// An operator that matches no branch leaves result at 0.
		return numberFormatter.format(result);
	}
	
	/**
	 * MessageFormat is applied only when args is non-null, so the quote in "Can't" prints as
	 * written.
	 */
	public void err_msg(String errStr,Object[] args) 
	{ 
		System.out.println(args == null ? errStr : MessageFormat.format(errStr, args));
	}
					
	private boolean bi_oper(String token) //invalid oprs are eg. '=' '?' '('
	{
		
		String validOprTokens = "+-*/^%<>|:,"; 

		if(validOprTokens.indexOf(token) > -1) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	private boolean unary_oper(String token)
	{
		if(token.equals("sum")) 
		{
			return true;   
		}
		else 
		{
			return false;
		}
    }
					
	private boolean spl_oper(String token) 
	{
		
		if(token.equals("max")) 
		{
			return true; 
		}
		if(token.equals("min")) 
		{
			return true; 
		}
		else return false;
	}
	
	public boolean oper (String token) 
	{
		if(bi_oper(token)) 
		{
			return true;
		}
		if(spl_oper(token)) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Higher numbers bind tighter. "(" and "#" share 0, so the popping loops in convert_toPostFix
	 * stop at them; an unknown token prints a message and also counts as 0.
	 */
	private int priority(String tok)
	{
		if(tok.equals("sum")) 
		{
			return 7;
		}
		else if (tok.equals("max") || tok.equals("min")) 
		{
			return 6;
		}
		else if(tok.equals("<") || tok.equals(">")) 
		{
			return 5;
		}
		else if(tok.equals("^") || tok.equals("|") || tok.equals(":")) 
		{
			return 4;
		}
		else if(tok.equals("*") || tok.equals("/") || tok.equals("%")) 
		{
			return 3;
		}
		else if(tok.equals("+") || tok.equals("-")) 
		{
			return 2;
		}
		else if(tok.equals(",")) 
		{
			return 1;
		}
		else if(tok.equals(")") || tok.equals("#") || tok.equals("(")) 
		{
			return 0;
		}
		else 
		{
			Object[] args = {tok};
			err_msg("{0} is invalid operator symbol",args); 
			return 0;
		}
	}
					
	
	private boolean isNumber(String str)
	{
		try
		{
			// Double.parseDouble also accepts forms such as "1e3", "2d" or "NaN", so those tokens
			// count as numeric literals.
			Double.parseDouble(str.trim());
			return true;
		} 
		catch (NumberFormatException nfe) 
		{
			return false;
		}	
	}
	
	public static void main(String args[]) 
	{
		
		ExpressionEvaluator te = new ExpressionEvaluator();
		
		HashMap variablesHash = new HashMap();
		
		// args[0] is the expression and each later argument is name=value, where a value
		// containing commas becomes a Vector, so "sum(a)+5" with a=1,2 prints 8.0.
		for(int i=1;i<args.length;i++) 
		{
			String variValMap = args[i];
			String vari = variValMap.substring(0,variValMap.indexOf("="));
			String val = variValMap.substring(variValMap.indexOf("=")+1,variValMap.length());
			if(val.indexOf(",") != -1) 
			{
				
				StringTokenizer vals = new StringTokenizer(val,",");
				Vector valVect = new Vector();
				while(vals.hasMoreTokens()) 
				{
					valVect.addElement(vals.nextToken());
				}
				variablesHash.put(vari,valVect);
				
			} 
			else 
			{
				variablesHash.put(vari,val);
			}
		}
		System.out.println("variablesHash "+variablesHash);
		Vector pf = te.convert_toPostFix(args[0]);
		System.out.println("Post fix form "+pf);	       
		Double val = te.evaluateExpr(pf,variablesHash);
		System.out.println("val "+val);
	}
}
