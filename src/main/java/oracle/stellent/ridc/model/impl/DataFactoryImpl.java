/*
 * Default DataFactory; each createBinder call returns a new, empty DataBinderImpl.
 */
package oracle.stellent.ridc.model.impl;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;

/**
 * Makes the library's own binders.
 */
public class DataFactoryImpl implements DataFactory
{
	public DataBinder createBinder()
	{
		return new DataBinderImpl();
	}
}
