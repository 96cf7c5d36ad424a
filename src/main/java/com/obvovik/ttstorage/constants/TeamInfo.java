/*
 * Holds one team as a plain serializable record. Every field starts at zero, false or an empty
 * string, so a team that was never filled in carries no nulls.
 */
package com.obvovik.ttstorage.constants;

import java.io.Serializable;

/**
 * A team as [sl_team] stores it; members is the comma-separated list of member uids.
 */
public class TeamInfo implements Serializable {
    public int id = 0;
    public int adminId = 0;
    public int time = 0;
    public int type = 0;
    public String name = "";
    public String icon = "";
    public String sign = "";
    public String notice = "";
    public int joinStatus = 0;
    public String members = "";
    /**
     * Set separately from members, so nothing here keeps it equal to the number of uids in that
     * list.
     */
    public int memberCount = 0;
    public boolean noDisturb = false;
    // Not stored in [sl_team]: the member limit and the team's public code.
    public int maxMemberCount = 0;
    public String teamCode = "";
}
