/*
 * Turns SQL script files into trees of SqlScriptRunner objects. SqlFileParser splits each file
 * into tagged scripts, and each script becomes a runner chosen by its tag: plain SQL runs through
 * the HSQLDB SqlFile processor, JAVA scripts go to JavaRunner, and LINK scripts go to
 * DdlLinkRunner, resolved against the file's directory. A file with no scripts becomes a runner
 * that only logs. Composites run their children in list order, so work proceeds file by file in
 * the order given. The auto-upgrade variant adds a schema-version update after each non-empty
 * file.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.hsqldb.cmdline.SqlFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for generating runners for executing sql strings,
 * java beans and linked ddl.
 * <p/>
 * Each file is parsed into a list of tagged scripts.
 * For DDL scripts we run them using a {@link SqlStringRunner},
 * for java scripts we use a {@link JavaRunner}, and for link scripts
 * a {@link DdlLinkRunner}.
 */
public class SqlScriptRunnerFactory {

  /**
   * Tags a parsed script with how it is executed; getSqlScriptRunner switches on this value to
   * choose the runner class.
   */
  public static enum RunnerType {
    SCRIPT,
    JAVA,
    LINK
  }

  /**
   * Creates a runner from the given sql files.
   *
   * @param dbContext database connection context.
   * @param files     the sql files to parse and run.
   * @return a script runner.
   */
  public static SqlScriptRunner getSqlScriptRunner(
      DbConnectionContext dbContext, Iterable<String> files) {
    // Every file is parsed here, at construction; nothing touches the database until run is
    // called.
    return new SqlScriptRunnerComposite(dbContext, files);
  }

  /**
   * Creates a runner from a set of files and database connection context. The
   * runner will parse and run the ddl that is in the files. It will also add
   * queries to auto-update the schema version after running each non-empty
   * file.
   *
   * @param dbContext database connection context.
   * @param files an Iterable of ddl files. The files may have been parsed in any
   *              way that preserves ddl statement alignment.
   * @param schemaVersion provides the query that updates the schema version
   * @return a {@link SqlScriptRunner} that will execute the ddl statements in
   *         the {@code files} files
   */
  public static SqlScriptRunner getRunnerWithAutoUpgrade(
      DbConnectionContext dbContext, Iterable<String> files,
      SchemaVersionInfo schemaVersion) {
    List<SqlScriptRunner> sqlScriptRunners = Lists.newLinkedList();
    for (String file: files) {
      SqlScriptRunner runner = getSqlScriptRunner(dbContext, file);
      sqlScriptRunners.add(runner);
      // Empty files get no version update. For example, if getFileIndex gives 3 for a non-empty
      // file and 4 for an empty one, the list holds file 3's runner, a version-3 update, and then
      // the logging runner for file 4.
      if (!(runner instanceof SqlEmptyFileRunner)) {
        // insert auto-upgrade dml
        int version = DbSqlStatement.getFileIndex(new File(file));
        String updateQuery =
            schemaVersion.getUpdateSchemaVersionQuery(version);
        String logMsg = String.format("Updated Schema Version to %d", version);
        // The update follows its file's runner in the same sequence, so if that runner throws, the
        // composite stops before recording the version.
        sqlScriptRunners.add(new SqlStringRunner(logMsg, dbContext, updateQuery));
      }
    }
    return new SqlScriptRunnerComposite(sqlScriptRunners);
  }

  /**
   * Creates a composite script runner using a ddl file.
   *
   * @param dbContext          database connection context.
   * @param file               the file to parse and run.
   * @return a script runner that can execute the ddl statements in the file.
   */
  static SqlScriptRunner getSqlScriptRunner(DbConnectionContext dbContext,
      String file) {

    SqlFileParser parser = new SqlFileParser(file);
    Iterable<SqlFileParser.TaggedScript> scriptList = parser.getSqlList();

    // getRunnerWithAutoUpgrade recognises the runner returned here by instanceof and skips the
    // version update for it.
    if (Iterables.isEmpty(scriptList)) {
      return new SqlEmptyFileRunner(file);
    }

    List<SqlScriptRunner> runners = Lists.newLinkedList();
    for (SqlFileParser.TaggedScript script : scriptList) {
      SqlScriptRunner runner = null;
      switch (script.type) {
      case SCRIPT:
        // The file name is passed only as display text for the log; the script text is what runs.
        runner = new SqlStringRunner(file, dbContext, script.script);
        break;

      case JAVA:
        runner = new JavaRunner(dbContext, script.script);
        break;

      case LINK:
        // Linked scripts resolve against the directory that holds the current file; getParentFile
        // returns null for a name with no directory part.
        File schemaDir = new File(file).getParentFile();
        runner = new DdlLinkRunner(dbContext, schemaDir,
            script.script);
        break;

      default:
        // Reached only if RunnerType has a value that none of the cases above handles.
        throw new RuntimeException("Script type " + script.type +
            " is not supported");
      }
      runners.add(runner);
    }

    return new SqlScriptRunnerComposite(runners);
  }


  /**
   * A runner composite, that contains a sequence of runners.
   */
  private static class SqlScriptRunnerComposite implements SqlScriptRunner {
    private Iterable<SqlScriptRunner> sqlScriptRunners;

    /**
     * Constructor.
     *
     * @param dbContext          database connection context.
     * @param files              sql files to execute
     */
    public SqlScriptRunnerComposite(DbConnectionContext dbContext,
        Iterable<String> files) {
      List<SqlScriptRunner> runners = Lists.newLinkedList();
      for (String file : files) {
        runners.add(getSqlScriptRunner(dbContext, file));
      }

      // Copied into an immutable list, so the set and order of runners cannot change after
      // construction.
      this.sqlScriptRunners = ImmutableList.copyOf(runners);
    }

    /**
     * Constructor for auto-upgrade ddl. The ScriptRunners have to
     * set up before calling the constructor.
     *
     * @param runners an {@link Iterable} of {@link SqlScriptRunner}s,
     * that have already been constructed to run.
     */
    public SqlScriptRunnerComposite(Iterable<SqlScriptRunner> runners) {
      // Stores the caller's iterable without copying it; run uses whatever order it yields at run
      // time.
      this.sqlScriptRunners = runners;
    }

    /**
     * Runs the composite by executing each runner.
     */
    @Override
    public void run() {
      // Children run one after another; an exception from one propagates and skips the rest.
      for (SqlScriptRunner runner : sqlScriptRunners) {
        runner.run();
      }
    }
  }

  /**
   * Script runner for an empty file; only logs the file name.
   */
  private static class SqlEmptyFileRunner implements SqlScriptRunner {
    public static Logger LOG = LoggerFactory.getLogger(SqlEmptyFileRunner.class);
    private final String file;

    /**
     * Constructor.
     *
     * @param file file name (not complete script!).
     */
    public SqlEmptyFileRunner(String file) {
      this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      LOG.info("Processed empty file: " + file);
    }
  }

  /**
   * Sql script runner.
   */
  private static class SqlStringRunner implements SqlScriptRunner {
    public static Logger LOG = LoggerFactory.getLogger(SqlStringRunner.class);
    private final String sqlInfo;
    private final String sql;
    private final DbConnectionContext dbContext;
    /**
     * Read once, when the class loads, from the JVM's file.encoding property, and passed to every
     * SqlFile built in run.
     */
    private static String DEFAULT_FILE_ENCODING =
        System.getProperty("file.encoding");

    /**
     * Constructor.
     *
     * @param sqlInfo  sql information (used for display purposes only).
     * @param dbContext database connection context.
     * @param sql      sql script to execute.
     */
    public SqlStringRunner(String sqlInfo, DbConnectionContext dbContext, String sql) {
      this.sqlInfo = sqlInfo;
      this.sql = sql;
      this.dbContext = dbContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      SqlFile sqlFile;
      try {
        // The script is read from memory through a StringReader. IOException is logged and
        // rethrown unchecked because this run declares no checked exceptions.
        sqlFile = new SqlFile(new StringReader(sql),
            DEFAULT_FILE_ENCODING, null, DEFAULT_FILE_ENCODING, false, null);
      } catch (IOException e) {
        LOG.error("Exception while executing ddl scripts.", e);
        throw new RuntimeException(e);
      }

      // Database execution happens here; the "Processed" message below is logged only if this
      // returns normally.
      SqlFileRunner.runSqlFile(sqlFile, dbContext);

      LOG.info("Processed: " + sqlInfo);
    }
  }
}
