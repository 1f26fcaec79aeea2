/*
 * Lists the archive file categories, each with a stable integer code. fromInteger maps a code back
 * to its category.
 */
package com.daldevex.fit.fcmobile.archives;

/**
 * Represents the categories of archived files
 */
public enum ArchiveCategory
{
  Reports(0), Images(1), OPMLogs(2);

  private int _value;

  private ArchiveCategory(int value)
  {
    _value = value;
  }

  public int getValue()
  {
    return _value;
  }

  public static ArchiveCategory fromInteger(int value)
  {
    switch (value)
    {
      case 0:
        return ArchiveCategory.Reports;
      case 1:
        return ArchiveCategory.Images;
      case 2:
        return ArchiveCategory.OPMLogs;
      // Unknown codes such as -1 or 7 become Reports rather than throwing.
      default:
        return ArchiveCategory.Reports;
    }
  }
}
