/*
 * The library's example: upgrades a database to the newest version of the small schema that
 * ships beside this file (schema/<type>/NNNNN_schema.<type>.ddl) and prints the version that it
 * reads back. Run it from the project's root after the build:
 *
 *   java -cp "target/classes:target/lib/*" example/SchemaUpgradeExample.java \
 *       TYPE HOST[:PORT] DATABASE USER [PASSWORD]
 */
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbSqlStatement;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.enterprise.dbutil.SqlRunner;
import com.wellerix.enterprise.dbutil.SqlScriptRunnerFactory;

import java.io.File;
import java.sql.SQLException;

public class SchemaUpgradeExample {
  public static void main(String[] args) throws Exception {
    DbType type = DbType.getDbTypeFromPropertyValue(args[0]);
    String host = args[1];
    String database = args[2];
    String user = args[3];
    String password = args.length > 4 ? args[4] : "";
    DbConnectionContext context =
        new DbConnectionContext(type, host, null, database, user, password, null, null);
    File schema = new File(new File(SchemaUpgradeExample.class.getProtectionDomain()
        .getCodeSource().getLocation().toURI()).getParentFile(),
        "schema/" + type.getDbPropertiesValue());

    int current = readVersion(type, host, database, user, password);
    SqlScriptRunnerFactory.getRunnerWithAutoUpgrade(context,
        DbSqlStatement.getCreateCommands(type, schema, current),
        SchemaVersionInfo.builder().add("SCHEMA_VERSION").build()).run();
    System.out.println("Schema version: " + readVersion(type, host, database, user, password));
  }

  private static int readVersion(DbType type, String host, String database, String user,
      String password) throws ClassNotFoundException {
    try {
      return SqlRunner.runSingleQuery(host, type, database, user, password,
          "select VERSION from SCHEMA_VERSION", Integer.class).get(0);
    } catch (SQLException e) {
      // No version table yet: the database is new.
      return 0;
    }
  }
}
