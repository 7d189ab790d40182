/*
 * Wraps one input file's token extractor, which is configured from the given settings and loaded
 * during construction. Later calls only hand out the next line's tokens, so the file is read once
 * and any IOException surfaces from the constructor.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.tools.text.InputFileLineTokenValueExtractor;

import java.io.File;
import java.io.IOException;

/**
 * Map element holding details about an input file name and the current line token values.
 */
public class InputFilesMapElement
{
   private final File inputFile;
   private final String tokenDelimiter;
   private final String commentTag;
   private final boolean cyclicRead;
   private final boolean randomizeLines;
   private final boolean trimValues;
   private final boolean removeDoubleQuotes;
   /**
    * The extractor does all reading and tokenizing; the fields above only keep the settings it was
    * given.
    */
   private final InputFileLineTokenValueExtractor lineTokenValueExtractor;


   public InputFilesMapElement(File inputFile,
                               String tokenDelimiter,
                               String commentTag,
                               boolean cyclicRead,
                               boolean randomizeLines,
                               boolean trimValues,
                               boolean removeDoubleQuotes) throws IOException
   {
      this.inputFile = inputFile;
      this.tokenDelimiter = tokenDelimiter;
      this.commentTag = commentTag;
      this.cyclicRead = cyclicRead;
      this.randomizeLines = randomizeLines;
      this.trimValues = trimValues;
      this.removeDoubleQuotes = removeDoubleQuotes;

      lineTokenValueExtractor = new InputFileLineTokenValueExtractor(inputFile);
      lineTokenValueExtractor.setTokenDelimiter(tokenDelimiter);
      lineTokenValueExtractor.setCommentTag(commentTag);
      lineTokenValueExtractor.setCyclicRead(cyclicRead);
      lineTokenValueExtractor.setRandomizeLines(randomizeLines);
      lineTokenValueExtractor.setTrimExtractedValues(trimValues);
      lineTokenValueExtractor.setRemoveDoubleQuotes(removeDoubleQuotes);

      // Runs after every setter, so the file is read with the delimiter, comment tag and other
      // options already applied.
      lineTokenValueExtractor.readFile();
   }


   public String[] getNextLineTokens()
   {
      // Each call advances the extractor by one line; when called through InputFilesMap, access is
      // serialized by that map's lock.
      return lineTokenValueExtractor.getNextLineTokens();
   }

}
