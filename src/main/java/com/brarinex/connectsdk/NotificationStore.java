/*
 * Keeps the SQL for a notification table keyed by message_id. It also creates one DatabaseHelper
 * for the given context on first use.
 */
package com.brarinex.connectsdk;

import android.content.Context;

final class NotificationStore {

  /**
   * Formats to CREATE TABLE notification (message_id PRIMARY KEY).
   */
  static final String CREATE_TABLE_SQL =
      String.format(
          "CREATE TABLE %s (%s PRIMARY KEY)",
          "notification", "message_id");
  private Context context;
  private DatabaseHelper databaseHelper;

  NotificationStore(Context context) {
    this.context = context;
  }

  final DatabaseHelper getDatabaseHelper() {
    if (this.databaseHelper == null) {
      databaseHelper = new DatabaseHelper(this.context);
    }
    return this.databaseHelper;
  }

}
