package oracle.stellent.ridc.model;

/**
 * Makes the data objects of requests and responses.
 */
public interface DataFactory
{
	/**
	 * @return a new, empty binder
	 */
	DataBinder createBinder();
}
