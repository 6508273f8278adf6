/*
 * Names the platforms the service can run on, each mapped to the lowercase text used in the
 * platform file.
 */
package com.norberen.service.iprint.common.application;

public enum PlatformType
{
	OES("oes"),
	APPLIANCE("appliance"),
	NONE("none");

	private String value;

	/**
	 * Matches exactly, with case counted; null throws a NullPointerException, and text that
	 * matches no constant, such as Oes, throws an IllegalArgumentException.
	 */
	public static PlatformType getValueOf( String enumValue )
	{
		if(null != enumValue)
		{
			for( PlatformType pt : PlatformType.values() )
			{
				if( pt.value.equals( enumValue ) )
				{
					return pt;
				}
			}
		}
		else
		{
			throw new NullPointerException("enumValue is null");
		}

		throw new IllegalArgumentException("No enum constant " + enumValue);
	}

	PlatformType( String value )
	{
		this.value  = value;
	}

	public String getValue()
	{
		return this.value;
	}
}
