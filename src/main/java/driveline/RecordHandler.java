/*
 * Callback interface that takes one record per call.
 */
package driveline;

public interface RecordHandler {

    void onRecord(Record record);

}
