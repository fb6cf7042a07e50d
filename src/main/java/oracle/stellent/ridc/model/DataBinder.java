/*
 * Contract for request and response data: local values by name, with IdcService naming the
 * service, plus named file attachments for upload.
 */
package oracle.stellent.ridc.model;

import java.util.Collection;

/**
 * The data of a service request or response: its local data, name=value pairs such as
 * IdcService, and the files sent with it.
 */
public interface DataBinder
{
	String getLocal(String name);
	
	void putLocal(String name, String value);
	
	/**
	 * The local data map itself, which the serializers iterate to write every value.
	 */
	DataObject getLocalData();
	
	boolean containsFiles();
	
	/**
	 * @return the names of the attached files, in the order they were added
	 */
	Collection<String> getFileNames();
	
	TransferFile getFile(String name);
	
	/**
	 * Attaches a file, sent under the given name (such as primaryFile).
	 */
	void addFile(String name, TransferFile file);
}
