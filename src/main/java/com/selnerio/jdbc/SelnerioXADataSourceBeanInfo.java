/*
 * Reuses the DataSource bean info for the XA data source, overriding only the class hook, the type
 * name and the icons, so the inherited descriptors describe SelnerioXADataSource and say
 * "XADataSource".
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanInfo;

public class SelnerioXADataSourceBeanInfo extends SelnerioDataSourceBeanInfo {

	/**
	 * Its own cache, separate from the superclass's private field, so the two bean classes are
	 * never mixed.
	 */
	private static Class beanClass = null;

	/**
	 * Final overrides, so the inherited descriptor methods describe SelnerioXADataSource and use
	 * "XADataSource" in their texts.
	 */
	protected final Class getBeanClass() {
		if (beanClass == null)
			beanClass = classForName("com.selnerio.jdbc.SelnerioXADataSource");
		return beanClass;
	}

	protected final String getBeanTypeName() {
		return "XADataSource";
	}
	
	/**
	 * The same four icon kinds as the superclass, mapped to XA image files.
	 */
	public Image getIcon(int kind) {
        if (kind == BeanInfo.ICON_COLOR_16x16)
        	return loadImage("mxa16r.gif");
        else if (kind == BeanInfo.ICON_COLOR_32x32)
          return loadImage("mxa32r.gif");
        else if (kind == BeanInfo.ICON_MONO_16x16)
          return loadImage("mxa16b.gif");
        else if (kind == BeanInfo.ICON_MONO_32x32)
          return loadImage("mxa32b.gif");
        else
          return null;
      }
	
	
	
}
