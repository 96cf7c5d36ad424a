/*
 * Plain serializable holder of an official account's fields, all defaulting to 0 or an empty
 * string.
 */
package com.obvovik.ttstorage.constants;

import java.io.Serializable;

/**
 * An official account as [sl_offical] stores it.
 */
public class OfficialAccount implements Serializable {
    public int oid = 0;
    public int type = 0;
    public String title = "";
    public String icon = "";
    public String action = "";
}
