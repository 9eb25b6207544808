package driveline.protocol;

/**
 * The options of a query command; none are defined yet, so it is sent as an empty map.
 */
public class QueryOptions {
}
