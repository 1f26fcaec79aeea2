/*
 * Holds a four-part version number (major, minor, build, revision), parsed from or printed as
 * dotted text. Missing build and revision are -1, which makes them sort before any real value and
 * decides how many parts toString prints. Static helpers give null-aware equality and ordering on
 * top of CompareTo, and MapTo with the IObjectMap constructor round-trip the value through a
 * "StringValue" entry.
 */
package com.daldevex.fit.dotnet;

import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.Serializable;

public final class Version implements IObjectMappable, Serializable {
	
    private static final long serialVersionUID = -7557595716661005815L;

    // Public instance constructor
    public Version() {
        // All four fields are -1, so toString prints "-1.-1".
        build = -1;
        major = -1;
        minor = -1;
        revision = -1;
    }

    // Public instance constructor
    public Version (int major, int minor) {
       // Build and revision keep their -1 initializers, so this prints as two parts.
       this.major = major;
       this.minor = minor;
    }

    // Public instance constructor
    public Version (int major, int minor, int build) {

        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    // Public instance constructor
    public Version (int major, int minor, int build, int revision) {

        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    // Public instance constructor
    public Version(IObjectMap data) {
        Version parsedVersion = new Version(data.getString("StringValue"));
        major = parsedVersion.major;
        minor = parsedVersion.minor;
        build = parsedVersion.build;
        revision = parsedVersion.revision;
    }
    
    // Public instance constructor
    public Version (String version) {
    	// Splits on literal dots and parses each of the first four parts separately after
    	// trimming; a part that fails to parse leaves its field at the default, 0 for major and
    	// minor and -1 for build and revision. For example "1. x .3" gives major 1, minor 0, build
    	// 3, revision -1.
    	String[] component = version.split("\\.");
    	try {
    		if(component.length > 0 ) {
    			major = Integer.parseInt(component[0].trim() );
    		}
    	}catch(NumberFormatException e) {
    		// leave the field unchanged on unparsable input
    	}
    	try {
    		if(component.length > 1 ) {
    			minor = Integer.parseInt(component[1].trim() );
    		}
    	}catch(NumberFormatException e) {
    		// leave the field unchanged on unparsable input
    	}
    	try {
    		if(component.length > 2 ) {
    			build = Integer.parseInt(component[2].trim() );
    		}
    	}catch(NumberFormatException e) {
    		// leave the field unchanged on unparsable input
    	}
    	try {
    		if(component.length > 3 ) {
    			revision = Integer.parseInt(component[3].trim() );
    		}
    	}catch(NumberFormatException e) {
    		// leave the field unchanged on unparsable input
    	}
    }

    public static boolean unequal(Version v1, Version v2) {
    	return ! equal(v1, v2);
    }
    
    public static boolean lessThan(Version v1, Version v2) {
    	// CompareTo treats a null argument as smaller, so lessThan(v, null) is false; a null v1
    	// throws.
    	return v1.CompareTo(v2) < 0;
    }

    public static boolean lessThanOrEqual(Version v1, Version v2) {
    	return v1.CompareTo(v2) <= 0;
    }

    /**
     * Null only equals null; otherwise all four fields must match.
     */
    public static boolean equal(Version v1, Version v2) {
    	boolean eq = false;
    	if((v1 == null && v2 == null) ) {
    		eq = true;
    	}
    	else if(!(v1 == null  && v2 != null) && !( v1 != null  && v2 == null)) 
    		eq = v1.equals(v2);
    	return eq;
    }

    public static boolean greaterThan(Version v1, Version v2) {
    	return v1.CompareTo(v2) > 0;
    }

    public static boolean greaterThanOrEqual(Version v1, Version v2) {
    	return v1.CompareTo(v2) >= 0;
    }

    // 
    // Public Instance Properties
    //

    public int getBuild() {
        return build;
    }

    public int getMajor() {
        return major;
    }

    public short getMajorRevision() {
        // Upper 16 bits of revision; with revision -1 both halves come out as -1.
        return (short)(revision>>16 & 0xFFFF);                                       
    }

    public int getMinor() {
        return minor;
    }

    public short getMinorRevision() {
        return (short) (revision & 0xFFFF);
    }

    public int getRevision() {
        return revision;
    }

    //
    // Private Instance Properties
    //

    private int build = -1;
    private int major;
    private int minor;
    private int revision = -1;

    ////////////////////////////////////////////////////////////////
    //
    // Interface Compare
    //
    public int CompareTo(Version value) {
        // Orders by major, then minor, build and revision, stopping at the first difference; since
        // missing parts are -1, 1.2 sorts before 1.2.0.
        int nRet = 0;

        if (value == null)  {
            nRet = 1;
        }
        else if (major != value.major) {
            if (major > value.major) {
                nRet = 1;
            }
            else {
                nRet = -1;
            }
        }
        else if (minor != value.minor) {
            if (minor > value.minor) {
                nRet = 1;
            }
            else {
                nRet = -1;
            }
        }
        else if (build != value.build) {
            if (build > value.build) {
                nRet = 1;
            }
            else {
                nRet = -1;
            }
        }
        else if (revision != value.revision) {
            if (revision > value.revision) {
                nRet = 1;
            }
            else {
                nRet = -1;
            }
        }
        return nRet;
    }



    ////////////////////////////////////////////////////////////////
    //
    // Interface Equals
    //
    @Override
    public boolean equals(Object value){
        boolean bRet;

        if(value == null || !(value instanceof Version) ) {
           bRet = false;
        }
        else {
           bRet = this.equals((Version) value);
        }
        return bRet;
    }

    public boolean equals(Version obj) {
       if(obj != null) {
          return major == obj.major && minor == obj.minor && build == obj.build && revision == obj.revision;
       }
       return false;
    }

    @Override
    public int hashCode(){
        int iRet = 0;

        // Packs the low 4 bits of major, 8 of minor, 8 of build and 12 of revision into one int;
        // equal versions always hash alike, but e.g. major 1 and major 17 collide.
        iRet |= ((major & 0x0000000F) << 28);
        iRet |= ((minor & 0x000000FF) << 20);
        iRet |= ((build & 0x000000FF) << 12);
        iRet |= ((revision & 0x00000FFF));
        return iRet;  
    }

    ////////////////////////////////////////////////////////////////
    //
    // Instance Method Override ToString
    //

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String strRet = "";

		// A missing build means two parts even when revision is set, e.g. Version(1, 2) prints
		// "1.2" and Version(1, 2, 3) prints "1.2.3".
		if (build == -1) {
			strRet = toString(2);
		} else if (revision == -1) {
			strRet = toString(3);
		} else {
			strRet = toString(4);
		}

		return strRet;
	}

	public String toString(int fieldCount) {
		String strRet = new String("");
		// A count of 0 or less gives an empty string and counts above 4 print all four parts.
		if (fieldCount > 0) {
			strRet = Integer.toString(major);
		}
		if (fieldCount > 1) {
			strRet += "." + Integer.toString(minor);
		}
		if (fieldCount > 2) {
			strRet += "." + Integer.toString(build);
		}
		if (fieldCount > 3) {
			strRet += "." + Integer.toString(revision);
		}
		return strRet;
	}

	@Override
	public void MapTo(IObjectMap data) {
		// The IObjectMap constructor parses this text back, so a revision without a build is not
		// preserved.
		data.setString("StringValue", toString());
	}
}
