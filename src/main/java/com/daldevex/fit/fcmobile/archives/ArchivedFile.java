/*
 * Wraps a file for display in an archive list. The constructor records the name, size and
 * last-modified time in a property map. setDate stores the timestamp as "millis,offset" text plus
 * a display string. getView inflates a list row showing the thumbnail, name, date and size, while
 * getDate and getCreationDate read the stored timestamp back.
 */
package com.daldevex.fit.fcmobile.archives;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTType;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a file contained in an archive.
 */
public class ArchivedFile implements IArchivable
{

  public String Name;
  public Long Size;
  protected String _formattedDate;

  protected File _file;
  protected Bitmap _thumbnail;
  protected IPropertyMap _metadata;

  /**
   * Units are decimal: 1 KB is 1000 bytes and 1 MB is 1,000,000 bytes.
   */
  private final int KB = 1000;
  private final int MB = KB * KB;

  /*
   * constructors.
   */
  public ArchivedFile(File file)
  {
    _file = file;
    // The map must exist before setDate below writes Timestamp into it.
    _metadata = new PropertyMap();

    Name = _file.getName();
    Size = _file.length();

    _metadata.setString("Filename", Name);
    _metadata.setLong("Filesize", Size);

    // File.lastModified returns 0 for a missing file, so such a file is dated at the epoch.
    Date creationDateTime = new Date();
    creationDateTime.setTime(_file.lastModified());
    setDate(creationDateTime);
  }

  /*
   * [readonly] The file object used to initialize this archived file object.
   */
  public File getFile()
  {
    return _file;
  }

  /*
   * The thumnail to use for this file.
   */
  public Bitmap getThumbnail()
  {
    return _thumbnail;
  }

  public void setThumbnail(Bitmap value)
  {
    _thumbnail = value;
  }

  /*
   * The metadata of this file.
   */
  public IPropertyMap getMetadata()
  {
    return _metadata;
  }

  public void setMetadata(IPropertyMap value)
  {
    _metadata = value;
  }

  /*
   * Gets the view for this archive item.
   */
  public View getView(int position, View convertView, ViewGroup parent, Context currentContext)
  {
    Basic_List_Item viewHolder = new Basic_List_Item();

    LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call, so the incoming convertView is replaced rather than
    // reused.
    convertView = inflater.inflate(R.layout.list_item_with_thumbnail, parent, false);
    viewHolder = new Basic_List_Item();
    viewHolder.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
    viewHolder.date = (TextView) convertView.findViewById(R.id.date);
    viewHolder.size = (TextView) convertView.findViewById(R.id.size);
    convertView.setTag(viewHolder);

    // Without a thumbnail, the icon keeps whatever the layout supplies.
    if (getThumbnail() != null)
      viewHolder.icon.setImageDrawable(new BitmapDrawable(currentContext.getResources(), getThumbnail()));

    viewHolder.name.setText(Name);
    viewHolder.date.setText(_formattedDate);

    // Integer division truncates: 2,500,000 bytes shows "2 mb", 1,500 shows "1 kb" and 999 shows
    // "999 b".
    if (Size >= MB)
      viewHolder.size.setText(String.valueOf(Size / MB) + " mb");
    else if (Size >= KB)
      viewHolder.size.setText(String.valueOf(Size / KB) + " kb");
    else if (Size < KB)
      viewHolder.size.setText(Size + " b");
    return convertView;
  }

  /*
   * Sets the date.
   */
  public void setDate(Date date)
  {
    // The part before the comma is the epoch milliseconds that getCreationDate and getDate parse
    // back. The part after it is getTimezoneOffset in minutes.
    _metadata.setString("Timestamp", date.getTime() + "," + date.getTimezoneOffset());
    // Uses the default locale's date-time style, so the displayed text varies by device settings.
    DateFormat fmt = SimpleDateFormat.getDateTimeInstance();
    _formattedDate = fmt.format(date);
  }

  public Date getCreationDate()
  {
    Date date = new Date();
    // When no string Timestamp is present, the current time is returned.
    if (_metadata.canGetString("Timestamp"))
      date.setTime(Long.valueOf(_metadata.getString("Timestamp").split(",")[0]));
    return date;
  }

  public String toString()
  {
    return _file.getName();
  }

  protected static class Basic_List_Item
  {
    public ImageView icon;
    public TextView name;
    public TextView date;
    public TextView size;
  }

  @Override
  public Date getDate()
  {
    // When no Timestamp can be read, the result stays the current time.
    Date result = new Date();
    if (_metadata.canGetString("Timestamp"))
    {
      if (_metadata.getPropertyType("Timestamp") == SSTType.String)
      {
        if (_metadata.canGetString("Timestamp"))
        {
          String dateText = _metadata.getString("Timestamp");
          // A string timestamp is first tried as a date-time with milliseconds and a numeric zone.
          // The "millis,offset" text written by setDate fails this parse and goes to the fallback.
          SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
          try
          {
            result = dateTimeFormatter.parse(dateText);
          }
          catch (Exception ex)
          {
            // fall back to the "millis,offset" format written by setDate
            try
            {
              result.setTime(Long.valueOf(_metadata.getString("Timestamp").split(",")[0]));
            }
            catch (Exception ex1)
            {
              // If neither format parses, the date becomes the epoch.
              result.setTime(0);
            }
          }
        }
      }
      else
      {
        // A non-string Timestamp is read as a calendar when possible; otherwise the current time
        // remains.
        if (_metadata.canGetCalendar("Timestamp"))
          result = _metadata.getCalendar("Timestamp").getTime();
      }
    }
    return result;
  }

  @Override
  public String getName()
  {
    return Name;
  }

}
