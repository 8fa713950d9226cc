/*
 * Reads a SQL file line by line and splits it into tagged scripts for the runners. Plain SQL lines
 * gather in a buffer that becomes one SCRIPT entry whenever a Java class line or link line appears
 * and at end of file. SQL before and after such a step therefore runs as separate scripts in file
 * order. Java class lines and link lines become JAVA and LINK entries of their own.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses SQL files into tagged scripts.
 *
 * Consecutive SQL lines are joined into one script; lines naming a Java class
 * and link lines become scripts of their own.
 */
public class SqlFileParser {
  private static final Logger LOG = LoggerFactory.getLogger(SqlFileParser.class);
  /**
   * Buffered lines are joined with the platform line separator.
   */
  private static final String LS = System.getProperty("line.separator");
  public static final String CHARSET = "UTF-8";

  private final String file;

  public static class TaggedScript {
    final SqlScriptRunnerFactory.RunnerType type;
    final String script;

    public TaggedScript(SqlScriptRunnerFactory.RunnerType type, String script) {
      this.type = type;
      this.script = script;
    }
  }

  public SqlFileParser(String file) {
    this.file = file;
  }

  /**
   * Iterates over SQL file, discarding empty lines, comment lines, block
   * comments without a SET command and standard_conforming_strings settings.
   *
   * @return List of SQL statements that is processable.
   */
  public Iterable<TaggedScript> getSqlList() {
    List<TaggedScript> ret = Lists.newLinkedList();
    Scanner sqlScanner = null;

    try {
      sqlScanner = new Scanner(new File(file), CHARSET);

      List<String> sql = Lists.newLinkedList();

      while (sqlScanner.hasNextLine()) {
        String nextLine = sqlScanner.nextLine();
        String trimmedLine = nextLine.trim();

        // The comment test checks the untrimmed line, so an indented "--" line is kept as SQL.
        if (trimmedLine.isEmpty() || nextLine.startsWith("--")) {
          continue;
        } else if (trimmedLine.startsWith("/*") && trimmedLine.endsWith("*/;")) {
          int setIndex = trimmedLine.indexOf("SET");
          if (setIndex < 0) {
            continue;
          }
          sql.add(trimmedLine.substring(setIndex, trimmedLine.length() - 3) + ";");
        } else if (nextLine.startsWith("com.wellerix.")) {
          addScript(ret, sql);
          // The buffer is flushed first, so SQL above the Java line runs before it.
          ret.add(new TaggedScript(SqlScriptRunnerFactory.RunnerType.JAVA, nextLine));
        } else if (nextLine.startsWith("@link")) {
          addScript(ret, sql);
          ret.add(new TaggedScript(SqlScriptRunnerFactory.RunnerType.LINK, nextLine));
        } else if (trimmedLine.contains("SET") &&
            trimmedLine.contains("standard_conforming_strings")) {
          continue;
        } else {
          sql.add(nextLine);
        }
      }
      addScript(ret, sql);
    } catch (FileNotFoundException e) {
      // Log and fail fast.
      LOG.error("Unable to find sql file " + file, e);
      // A missing file fails at once with an unchecked exception; the scanner is still closed in
      // the finally block.
      throw new RuntimeException(e);
    } finally {
      if (sqlScanner != null) {
        sqlScanner.close();
      }
    }

    return ret;
  }

  private void addScript(List<TaggedScript> script, List<String> sql) {
    if (sql.isEmpty()) {
      return;
    }

    script.add(new TaggedScript(SqlScriptRunnerFactory.RunnerType.SCRIPT,
         StringUtils.join(sql, LS)));
    sql.clear();
  }
}
