/*
 * Splits a string into tokens one parseNext call at a time, consuming a remaining-text field so
 * each token is returned once, with null marking the end. Whitespace separates tokens and is
 * dropped. "(" and ")" are always tokens of their own. A token starting with a double quote runs
 * to the next double quote, with the quotes kept.
 */
package com.galnemex.tools.interpreter;

import java.util.Arrays;
import java.util.HashSet;

public class ParseToken {
   private final static HashSet<Character> SKIP_TOKEN_START_CHARS_SET = new HashSet<Character>(Arrays.asList(' ', '\t', '\r', '\n'));
   private final static HashSet<Character> BRACKET_CHARS_SET = new HashSet<Character>(Arrays.asList('(', ')'));
   private final static HashSet<Character> TOKEN_END_CHARS_SET = new HashSet<Character>(Arrays.asList(' ', '\t', '\r', '\n'));
   
   private final String inputText;
   private String remainingInputText; 
   private boolean supportParseTokensInDoubleQuotes;

   
   public ParseToken(String inputText) {
      this.inputText = inputText;
      this.remainingInputText = inputText;
      this.supportParseTokensInDoubleQuotes = true;
   }

   
   /**
    * With false, a double quote is an ordinary character, so "a b" in quotes splits at the space
    * into the tokens "a and b".
    */
   public void setSupportParseTokensInDoubleQuotes(boolean supportParseTokensInDoubleQuotes) {
      this.supportParseTokensInDoubleQuotes = supportParseTokensInDoubleQuotes;
   }
   
   
   public String parseNext() {
      while (remainingInputText.length() > 0) {
         char c = remainingInputText.charAt(0);
         if (SKIP_TOKEN_START_CHARS_SET.contains(c) == false) { 
            break;
         }
         
         remainingInputText = remainingInputText.substring(1); 
      }
      
      if (remainingInputText.length() == 0) {
         return null;
      }

      StringBuilder extractedTokenStringBuilder = new StringBuilder();
      
      while (remainingInputText.length() > 0) {
         final char c = remainingInputText.charAt(0);
         // A bracket ends the token being built and stays for the next call, so x((aber yields x,
         // (, ( and aber.
         if (BRACKET_CHARS_SET.contains(c)) {
            if (extractedTokenStringBuilder.length() == 0) {
               extractedTokenStringBuilder.append(c);
               remainingInputText = remainingInputText.substring(1);
            }
            
            break;
         }
         
         if (supportParseTokensInDoubleQuotes) {
            // Quoted mode starts only when the quote is the token's first character. Spaces and
            // brackets inside are kept, as in "nicht(", and characters right after the closing
            // quote start the next token. Without a closing quote, the quote is read as an
            // ordinary character.
            if ((extractedTokenStringBuilder.length() == 0) && (c == '"')) {
               int endDoubleQuoteIndex = remainingInputText.indexOf("\"", 1);
               if (endDoubleQuoteIndex != -1) {
                  final String token = remainingInputText.substring(1, endDoubleQuoteIndex);
                  remainingInputText = remainingInputText.substring(endDoubleQuoteIndex + 1);
                  return "\"" + token + "\"";
               }
            }
         }

         if (TOKEN_END_CHARS_SET.contains(c)) {
            break;
         }
         
         extractedTokenStringBuilder.append(c);
         remainingInputText = remainingInputText.substring(1);
      }
      
      if (extractedTokenStringBuilder.length() == 0) {
         return null;
      }
      
      return extractedTokenStringBuilder.toString();
   }
   
   
   public String getInputText() {
      return inputText;
   }
   
   
   public String getRemainingInputText() {
      return remainingInputText;
   }
   
   
   /**
    * Counts consumed characters, including skipped whitespace, so after a bad token it points just
    * past that token.
    */
   public int getParsingOffset() {
      return inputText.length() - remainingInputText.length();
   }
   
   
   public static void main( String[] args ) {
      try {
         String input = "haha \t x((aber ) \"nicht(\" nein";
         System.out.println("input = " + input);
         
         ParseToken parseToken = new ParseToken(input);
         
         String nextToken = parseToken.parseNext();
         while (nextToken != null) {
            System.out.println("Token = '" + nextToken + "'"); 
            nextToken = parseToken.parseNext();
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
