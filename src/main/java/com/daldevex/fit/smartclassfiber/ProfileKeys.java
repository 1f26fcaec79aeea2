/*
 * Holds a fixed set of string keys as public static final constants, with no state and no methods.
 * Callers read the fields instead of typing the strings, so all code shares one spelling for each
 * key. Every field is named after its value, except the two noted below.
 */
package com.daldevex.fit.smartclassfiber;

/**
 * Each field is a compile-time String constant, so the Java compiler copies its value into every
 * class that uses it. Changing a value only takes effect in those classes once they are recompiled
 * too.
 */
public class ProfileKeys {
	public static final String active								=	"active"								;
	public static final String claddingchipsensitivity				=	"claddingchipsensitivity"				;
	public static final String claddingdiam							=	"claddingdiam"							;
	public static final String claddingdirtsensitivity				=	"claddingdirtsensitivity"				;
	public static final String color								=	"color"									;
	public static final String corediam								=	"corediam"								;
	public static final String fcprometadata						=	"fcprometadata"							;
	public static final String ferruledirtsensitivity				=	"ferruledirtsensitivity"				;
	public static final String fiberkind							=	"fiberkind"								;
	public static final String finddarkscratches					=	"finddarkscratches"						;
	public static final String findscratches						=	"findscratches"							;
	public static final String id									=	"id"									;
	public static final String maxchiparea							=	"maxchiparea"							;
	public static final String maxchipdiam							=	"maxchipdiam"							;
	public static final String maxchipextent						=	"maxchipextent"							;
	/**
	 * The field name ends in "percent", but the value has no such suffix: it is
	 * "maxcoresaturation". String lookups and comparisons see only the value, so renaming the
	 * field changes nothing at runtime, while editing the value does.
	 */
	public static final String maxcoresaturationpercent				=	"maxcoresaturation"						;
	public static final String maxdefectdiam						=	"maxdefectdiam"							;
	public static final String maxdirtarea							=	"maxdirtarea"							;
	public static final String maxdirtdiam							=	"maxdirtdiam"							;
	public static final String maximumscratches						=	"maximumscratches"						;
	public static final String maxnumchip							=	"maxnumchip"							;
	public static final String maxnumdefect							=	"maxnumdefect"							;
	public static final String maxnumdirt							=	"maxnumdirt"							;
	public static final String maxnumscratch						=	"maxnumscratch"							;
	public static final String maxscratchwidth						=	"maxscratchwidth"						;
	public static final String maxsumchiparea						=	"maxsumchiparea"						;
	public static final String maxsumchipdiam						=	"maxsumchipdiam"						;
	public static final String maxsumchipextent						=	"maxsumchipextent"						;
	public static final String maxsumdefectarea						=	"maxsumdefectarea"						;
	public static final String maxsumdirtarea						=	"maxsumdirtarea"						;
	public static final String maxsumdirtdiam						=	"maxsumdirtdiam"						;
	public static final String minchiparea							=	"minchiparea"							;
	public static final String minchipdiam							=	"minchipdiam"							;
	public static final String minchipextent						=	"minchipextent"							;
	public static final String mindefectdiam						=	"mindefectdiam"							;
	public static final String mindirtarea							=	"mindirtarea"							;
	public static final String mindirtdiam							=	"mindirtdiam"							;
	public static final String minscratchwidth						=	"minscratchwidth"						;
	public static final String name									=	"name"									;
	public static final String od									=	"od"									;
	public static final String profilename							=	"profilename"							;
	public static final String scratchsensitivity					=	"scratchsensitivity"					;
	/**
	 * This is the only value here that begins with '#'. Any code that compares incoming text with
	 * it must include that leading character, or "stop" alone will not match.
	 */
	public static final String stop									=	"#stop"									;
	public static final String zones								=	"zones"									;
	/**
	 * "zon" and "zones" are separate keys; an exact equals lookup for one never finds the other.
	 */
	public static final String zon									=	"zon"									;
}
