/*
 * Describes the connection pool data source as a JavaBean, reusing the data source bean
 * description and changing only the bean class, type name and palette icons.
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanInfo;

/**
JavaBean description for the class SelnerioConnectionPoolDataSource.
*/
public class SelnerioConnectionPoolDataSourceBeanInfo
        extends SelnerioDataSourceBeanInfo {

    protected final Class getBeanClass() {
        return SelnerioConnectionPoolDataSource.class;
    }

    protected final String getBeanTypeName() {
        return "ConnectionPoolDataSource";
    }

    /**
     * Each of the four standard icon kinds maps to its own image file; any other kind returns
     * null, meaning no icon.
     */
    public Image getIcon(int iconKind) {
    //  Images to be used in the component palette.
        if (iconKind == BeanInfo.ICON_COLOR_16x16) {
            return loadImage("mcp16r.gif");
        } else if (iconKind == BeanInfo.ICON_COLOR_32x32) {
            return loadImage("mcp32r.gif");
        } else if (iconKind == BeanInfo.ICON_MONO_16x16) {
            return loadImage("mcp16b.gif");
        } else if (iconKind == BeanInfo.ICON_MONO_32x32) {
            return loadImage("mcp32b.gif");
        } else {
            return null;
        }
    }
}
