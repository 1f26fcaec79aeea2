package com.daldevex.fit.smartclassfiber;

/**
 *	Enumerates the file type values that can be associated with a stored image metadata file
 */
public enum StoredImageFormat 
{
	/**
	 * These names must match the FCPROIMAGEFILETYPE text exactly, because StorageMetadata reads it
	 * with Enum.valueOf.
	 */
	PNG, BMP, JPG
}
