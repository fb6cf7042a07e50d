/*
 * Keeps local values in a DataObjectImpl and files in a LinkedHashMap, so local values have no set
 * order while files keep the order they were added in.
 */
package oracle.stellent.ridc.model.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.TransferFile;

/**
 * A binder of local data and attached files.
 */
public class DataBinderImpl implements DataBinder
{
	private DataObject m_localData = new DataObjectImpl();
	private Map<String, TransferFile> m_files = new LinkedHashMap<String, TransferFile>();
	
	public String getLocal(String name)
	{
		return m_localData.get(name);
	}
	
	public void putLocal(String name, String value)
	{
		m_localData.put(name, value);
	}
	
	public DataObject getLocalData()
	{
		return m_localData;
	}
	
	public boolean containsFiles()
	{
		return !m_files.isEmpty();
	}
	
	public Collection<String> getFileNames()
	{
		// A live view of the keys, not a copy; MultipartPostBinderSerializer walks it to lay out
		// the file parts.
		return m_files.keySet();
	}
	
	public TransferFile getFile(String name)
	{
		return m_files.get(name);
	}
	
	public void addFile(String name, TransferFile file)
	{
		// Adding under an existing name replaces the file but keeps that name's first position.
		m_files.put(name, file);
	}
}
