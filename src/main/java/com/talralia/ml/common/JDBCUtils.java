/*
 * Runs parameterized SQL through JDBC on a connection the caller supplies and none of these
 * methods close. The list-returning executeQuery copies each row into a map keyed by column label,
 * optionally capped at a record count, and closes its own result set and statement. executeUpdate
 * returns the affected-row count and closes its statement. The ResultSet-returning executeQuery
 * hands back a live result set. All three bind params in list order and rethrow SQLException.
 */
package com.talralia.ml.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCUtils {
  private static final Logger logger = LoggerFactory.getLogger(JDBCUtils.class);

  /**
   * Executes a prepared query
   * 
   * @throws SQLException
   */
  public static List<HashMap<String, Object>> executeQuery(String query, List<Object> params,
      int maxRecords, List<String> cols, Connection connection) throws SQLException {
    logger.debug("Executing query : query " + query + ", params = " + params + ", maxRecords="
        + maxRecords + ", cols=" + cols);
    List<HashMap<String, Object>> resultOut = new ArrayList<>();
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      logger.trace("Creating prepared statement");
      // preparing statement
      preparedStatement = connection.prepareStatement(query);

      // setting query params
      logger.trace("Settting query params");
      // JDBC placeholders are 1-based, so params.get(0) binds to the first '?'; a null params list
      // throws NullPointerException here, so pass an empty list for a query without placeholders.
      for (int i = 0; i < params.size(); i++) {
        preparedStatement.setObject(i + 1, params.get(i));
        logger.trace("Param p=" + (i + 1) + ", value=" + params.get(i));
      }

      // executing query
      logger.trace("Query execution begin");
      resultSet = preparedStatement.executeQuery();
      logger.trace("Query execution excuted");
      int recCount = 0;
      logger.trace("Iterating over result set");
      // for each record add to the response
      while (resultSet.next()) {
        logger.trace("Getting details for Record no=" + recCount);
        HashMap<String, Object> row = new HashMap<>();
        // getting cols of metadata
        if (recCount == 0 && (cols == null || cols.size() == 0)) {
          logger.trace("Fetching cols in query meta data ");
          ResultSetMetaData metaData = resultSet.getMetaData();
          int columnCount = metaData.getColumnCount();
          cols = new ArrayList<>();


          for (int i = 1; i <= columnCount; i++) {
            // getColumnLabel returns the alias when one is given (SELECT id AS user_id yields
            // user_id), and getObject below looks values up by that same label.
            String columnName = metaData.getColumnLabel(i);
            cols.add(columnName);
          }
          logger.trace("Cols col=" + cols + " will be return in result");

        }
        // fetching cols data
        logger.trace("Fetching col data for row");
        for (String col : cols) {
          // Two columns with the same label collapse into one map entry because put overwrites.
          row.put(col, resultSet.getObject(col));
        }
        logger.trace("Row Fetched : " + row);
        // The || short-circuits, so recCount only grows when maxRecords is not -1; with -1 every
        // row is kept and recCount stays 0. With maxRecords 2, rows 1 and 2 raise recCount to 1
        // and 2 and are added, then the check below breaks before a third next(). With maxRecords
        // 0 the first row is read, not added, and the loop ends with an empty list.
        if ((maxRecords == -1 || ((++recCount) <= maxRecords))) {
          resultOut.add(row);
        }
        logger.trace("Checking record count maxRecords=" + maxRecords + ", recCount=" + recCount);
        if (maxRecords != -1 && recCount >= maxRecords) {
          logger.trace(
              "Reached max record count breaking maxRecords=" + maxRecords + ", recCount=" + recCount);
          break;
        }

      }
      logger.trace("Result : " + resultOut);
    } catch (SQLException e) {
      logger.error("Error in executing query ", e);
      e.printStackTrace();
      // Rethrown unchanged after logging; the finally block still closes the result set and
      // statement first.
      throw e;
    }


    finally {

      // The result set is closed before its statement, and a failure in either close is logged and
      // swallowed so it cannot replace the query's result or its exception.
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (Exception e) {
          logger.error("Error in closing the result set", e);
          e.printStackTrace();
        }
      }
      if (preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (Exception e) {
          logger.error("Error in closing the prepared statement", e);
          e.printStackTrace();
        }
      }

    }
    return resultOut;
  }

  /**
   * Executes an update query
   * 
   * @return number of affected records
   * @throws SQLException
   */
  public static int executeUpdate(String query, List<Object> params, Connection connection)
          throws SQLException {
    logger.debug("Executing query=" + query + ", params=" + params);
    PreparedStatement preparedStatement = null;
    {
      try {
        logger.trace("Creating a prepared statement");
        // preparing statement
        preparedStatement = connection.prepareStatement(query);
        logger.trace("Statement quer parameters");
        // setting query params
        for (int i = 0; i < params.size(); i++) {
          preparedStatement.setObject(i + 1, params.get(i));
        }
        logger.trace("Executing query");
        // executing query
        int records = preparedStatement.executeUpdate();
        logger.debug("Query executed, no of records affected = " + records);
        return records;
      } catch (SQLException e) {
        logger.error("Error in executing query", e);
        e.printStackTrace();
        throw e;
      } finally {
        // Close errors are only logged, so they never change the returned count or the
        // SQLException thrown above.
        if (preparedStatement != null) {
          try {
            preparedStatement.close();
          } catch (Exception e) {
            logger.error("Error in closing preparated statement ", e);
            e.printStackTrace();
          }
        }
      }


    }


  }


  /**
   * Returns the open ResultSet without closing its statement; the caller owns both and can reach
   * the statement through getStatement(). The statement is closed here only when binding or
   * executing fails.
   */
  public static ResultSet executeQuery(String query, List<Object> params, Connection connection)
      throws SQLException {

    PreparedStatement preparedStatement = null;
    try {
      // preparing statement
      preparedStatement = connection.prepareStatement(query);

      // setting query params
      for (int i = 0; i < params.size(); i++) {
        preparedStatement.setObject(i + 1, params.get(i));
      }

      // executing query
      return preparedStatement.executeQuery();
    } catch (SQLException e) {

      if (preparedStatement != null) {
        preparedStatement.close();
      }

      throw e;
    }

  }

}
