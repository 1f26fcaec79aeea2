package com.daldevex.fit.fcmobile.archives;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fit.sst.IPropertyMap;

import java.io.File;
import java.util.Date;

/**
 * Represents an item that is held in the archive.
 *
 */
public interface IArchivable {
    /**
     * Gets this item's metadata
     * @return Returns this item's metadata
     */
    public IPropertyMap getMetadata();
    /**
     * Sets this item's metadata
     * @param metadata
     */
    public void setMetadata(IPropertyMap metadata);

    /**
     * Gets this item's date
     * @return Returns this item's date
     */
    public Date getDate();
    /**
     * Gets this item's name
     * @return Returns this item's name
     */
    public String getName();
    /**
     * Gets the file that represents this item
     * @return Returns this item's file
     */
    public File getFile();
    /**
     * Sets this item's thumbnail
     * @param bmp
     */
    public void setThumbnail(Bitmap bmp);
    /**
     * Gets this item's bestest thumbnail for view purposes
     * @return
     */
    public Bitmap getThumbnail();
    /**
     * Gets a View that can be used to represent this item in a Listview/Gridview
     * @param position
     * @param convertView
     * @param parent
     * @param context
     * @return Returns a View that can be used to represent this item in a
     * Listview/Gridview.
     */
    public View getView(int position, View convertView, ViewGroup parent, Context context);
}
