/*
 * Network status constants with no fields or conversion helpers of their own.
 */
package app.reader.settings;

public enum NetworkStatus {
    OK,// 0
    ERROR_INTERNET,// 1
    ERROR_WIFI,// 2
    ERROR_DOWN,// 3
    ;
}
