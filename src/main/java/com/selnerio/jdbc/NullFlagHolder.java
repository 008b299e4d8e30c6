package com.selnerio.jdbc;

// Referenced classes of package com.selnerio.jdbc:
//            WarningHolder

interface NullFlagHolder
    extends WarningHolder
{

    /**
     * Sets the null flag; warnings come through WarningHolder.
     */
    public abstract void setWasNull(boolean flag);
}
