/*
 * Stores teams and their member rows in the signed-in user's database and reads them back. Reads
 * go through UserDb.query with a fallback value that also covers a missing team, writes go through
 * UserDb.execute, and whole-team saves go through UserDb.save, so each call opens and closes the
 * database on its own. readInt and updateColumn build one-column SQL for the small getters and
 * setters, and readTeam maps one [sl_team] row onto a TeamInfo for findTeam, loadTeam and
 * getTeams. getMembers joins member rows to [sl_friends] so that members without a stored profile
 * still appear.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.database.Cursor;

import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.constants.TeamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群的本地化存储：群资料在 [sl_team]（每个 teamid 一行），群成员在 [sl_team_user]（每个 teamid+uid 一行）
 *
 * [sl_team] columns and the TeamInfo fields they hold: teamid=id, adminid=adminId, time, type,
 * name, icon, sign, notice, joinstatus=joinStatus, nodisturb=noDisturb (1/0), members (the
 * comma-separated uids), memberscount=memberCount. Member rows are kept apart from members and
 * memberscount: addMember and removeMember touch only [sl_team_user], and the count changes only
 * through adjustMemberCount or a save. Team messages are deleted by MessageStore.deleteTeamMessages.
 */
public class TeamStore {
    /**
     * Each method opens the database at AppConfig.userSession.userName and closes it before
     * returning, so nothing is held between calls.
     */
    private static TeamStore instance = null;
    private Context context;

    /**
     * Stores the context in a field that getInstance overwrites; no method here reads it.
     */
    public TeamStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static TeamStore getInstance(Context context) {
        if (instance == null) {
            instance = new TeamStore(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * What the team message dispatcher checks for a team: noDisturb is the team's [nodisturb] flag,
     * true when its notifications are turned off.
     */
    public static class NoDisturbState {
        /**
         * Stays false unless the query finds a row whose [nodisturb] is above zero.
         */
        public boolean noDisturb = false;
    }

    /**
     * 读取群的免打扰状态
     *
     * @return 从不为null；没有该群时 noDisturb 为false
     */
    public NoDisturbState getNoDisturbState(int teamId) {
        NoDisturbState result = new NoDisturbState();
        // With no matching row, moveToNext is false and the && stops before getInt. A failed query
        // gives the false fallback, so both cases read as notifications on.
        result.noDisturb = UserDb.query("SELECT [nodisturb] FROM [sl_team] WHERE [teamid]=?", new String[] { String.valueOf(teamId) }, false,
                c -> c.moveToNext() && c.getInt(0) > 0);
        return result;
    }

    /**
     * 读取群名称
     *
     * @return [name]，没有该群时返回""
     */
    public String getTeamName(int teamId) {
        // Only the first matching row is read. A failed query and a missing team both return "".
        return UserDb.query("SELECT [name] FROM [sl_team] WHERE [teamid]=?", new String[] { String.valueOf(teamId) }, "",
                c -> c.moveToNext() ? ContactDatabase.text(c, 0) : "");
    }

    /**
     * 读取群成员数
     *
     * @return [memberscount]，没有该群时返回0；0 即表示本地还没有这个群
     */
    public int getMemberCount(int teamId) {
        // A stored team whose [memberscount] is 0 or NULL also returns 0, because getInt reads
        // NULL as 0.
        return readInt("memberscount", teamId, 0);
    }

    /**
     * 读取群主
     *
     * @return [adminid]，没有该群时返回-1
     */
    public int getTeamOwner(int teamId) {
        // -1 cannot be told apart from a stored [adminid] of -1.
        return readInt("adminid", teamId, -1);
    }

    /**
     * 读取群资料
     *
     * @return 没有该群或查询失败时返回null
     */
    public TeamInfo findTeam(int teamId) {
        // A failed query gives the null fallback, just like a missing team does.
        return UserDb.query("SELECT * FROM [sl_team] WHERE [teamid]=?", new String[] { String.valueOf(teamId) }, null,
                c -> c.moveToNext() ? readTeam(c) : null);
    }

    /**
     * 读取群资料，放在 settings 里；payload（头像）不在这里读取，保持为null
     *
     * @return 从不为null；没有该群时 settings 是一个空的 TeamInfo
     */
    public TeamItem loadTeam(int teamId) {
        TeamItem result = new TeamItem();
        TeamInfo team = findTeam(teamId);
        // Only a team that was found replaces the settings that the new TeamItem starts with.
        if (team != null) {
            result.settings = team;
        }
        return result;
    }

    /**
     * 读取所有群，按入库顺序；payload 保持为null
     */
    public List<TeamItem> getTeams() {
        // The list is passed as the fallback and filled by the reader, as in getMembers.
        List<TeamItem> result = new ArrayList<TeamItem>();
        // On a failure, the teams read up to that point are still returned.
        return UserDb.query("SELECT * FROM [sl_team] ORDER BY [id] ASC", null, result, c -> {
            while (c.moveToNext()) {
                TeamItem item = new TeamItem();
                item.settings = readTeam(c);
                result.add(item);
            }
            return result;
        });
    }

    /**
     * 保存群资料：teamid 已存在时更新该行，否则插入新行
     */
    public void saveTeamInfo(TeamInfo team) {
        // UserDb.save treats the last column as the key, which is why teamid comes last and the
        // values follow the same order. For team.id 42 it looks up [teamid]='42' and then updates
        // that row or inserts a new one. noDisturb is stored as 1 or 0 so that readTeam's "> 0"
        // check reads it back.
        UserDb.save("sl_team", new String[] { "adminid", "time", "type", "name", "icon", "sign", "notice", "joinstatus",
                "nodisturb", "members", "memberscount", "teamid" }, new Object[] { team.adminId, team.time, team.type,
                team.name, team.icon, team.sign, team.notice, team.joinStatus, team.noDisturb ? 1 : 0, team.members,
                team.memberCount, team.id });
    }

    /**
     * 修改群名称
     */
    public void updateTeamName(int teamId, String name) {
        // Like every updateColumn call, this changes nothing when no [sl_team] row has that
        // teamid.
        updateColumn("name", name, teamId);
    }

    /**
     * 修改群介绍（存放在 [sign]）
     */
    public void updateTeamIntro(int teamId, String intro) {
        updateColumn("sign", intro, teamId);
    }

    /**
     * 修改群头像地址
     */
    public void updateAvatarUrl(int teamId, String url) {
        updateColumn("icon", url, teamId);
    }

    /**
     * 修改免打扰："1" 打开，"0" 关闭
     */
    public void updateNoDisturb(int teamId, String flag) {
        // The flag is stored as given. Readers treat any value above zero as on, so "1" turns
        // notifications off and "0" turns them back on.
        updateColumn("nodisturb", flag, teamId);
    }

    /**
     * 修改入群状态 [joinstatus]（1 = 已入群）
     */
    public void updateTeamStatus(int teamId, int status) {
        updateColumn("joinstatus", status, teamId);
    }

    /**
     * 转让群主
     */
    public void setAdmin(int teamId, int uid) {
        updateColumn("adminid", uid, teamId);
    }

    /**
     * 群成员数加上 delta（可为负数）；没有该群时不做任何事
     */
    public void adjustMemberCount(int teamId, int delta) {
        // IFNULL makes a NULL count start from 0. A count of NULL with delta 1 becomes 1, and a
        // count of 5 with delta -2 becomes 3.
        UserDb.execute("UPDATE [sl_team] SET [memberscount]=IFNULL([memberscount],0)+? WHERE [teamid]=?", new Object[] { delta, teamId });
    }

    /**
     * 删除群资料（[sl_team] 中该群的行）
     */
    public void deleteTeamInfo(int teamId) {
        // Member rows in [sl_team_user] stay until deleteTeamRecords removes them.
        UserDb.execute("DELETE FROM [sl_team] WHERE [teamid]=?", new Object[] { teamId });
    }

    /**
     * 删除该群的所有成员行（[sl_team_user]）
     */
    public void deleteTeamRecords(int teamId) {
        UserDb.execute("DELETE FROM [sl_team_user] WHERE [teamid]=?", new Object[] { teamId });
    }

    /**
     * 添加群成员；该成员已存在时不再入库
     */
    public void addMember(int teamId, int uid) {
        // The existence check and the insert are a single statement. The placeholders are
        // positional, so teamId and uid are bound twice: once for the inserted values and once for
        // the NOT EXISTS check.
        UserDb.execute("INSERT INTO [sl_team_user] ([teamid],[uid]) SELECT ?,? WHERE NOT EXISTS "
                + "(SELECT 1 FROM [sl_team_user] WHERE [teamid]=? AND [uid]=?)", new Object[] { teamId, uid, teamId, uid });
    }

    /**
     * 判断群成员是否已存在
     *
     * @return 该成员行的 [id]，不存在时返回-1
     */
    public int findMember(int teamId, int uid) {
        // Only the first matching row's [id] is returned.
        return UserDb.query("SELECT [id] FROM [sl_team_user] WHERE [teamid]=? AND [uid]=?",
                new String[] { String.valueOf(teamId), String.valueOf(uid) }, -1, c -> c.moveToNext() ? c.getInt(0) : -1);
    }

    /**
     * 删除群成员
     */
    public void removeMember(int teamId, int uid) {
        UserDb.execute("DELETE FROM [sl_team_user] WHERE [teamid]=? AND [uid]=?", new Object[] { teamId, uid });
    }

    /**
     * 删除多个群成员
     *
     * @param uids 逗号分隔的 uid，如 "12,34"；空项被跳过
     */
    public void removeMembers(int teamId, String uids) {
        // "12,,34" splits into "12", "" and "34", and the blank entry is skipped. " 12, 34" gives
        // "12" and "34" after trimming.
        for (String uid : uids.split(",")) {
            if (uid.trim().length() > 0) {
                // The trimmed uid is bound as a String, while removeMember binds an int.
                UserDb.execute("DELETE FROM [sl_team_user] WHERE [teamid]=? AND [uid]=?", new Object[] { teamId, uid.trim() });
            }
        }
    }

    /**
     * 读取群成员，按入库顺序。资料取自 [sl_friends]；没有资料的成员只有 info.userId（uid），
     * 其它字段为空。avatar 不在这里读取，保持为null
     */
    public List<ContactItem> getMembers(int teamId) {
        // The list is both the fallback and the list the reader fills, so a failure still returns
        // the members read so far.
        List<ContactItem> result = new ArrayList<ContactItem>();
        // On a failure, the members read up to that point are still returned.
        return UserDb.query("SELECT f.*, t.[uid] AS [memberuid] FROM [sl_team_user] t "
                + "LEFT JOIN [sl_friends] f ON f.[uid]=t.[uid] WHERE t.[teamid]=? ORDER BY t.[id] ASC", new String[] { String.valueOf(teamId) }, result, c -> {
            while (c.moveToNext()) {
                ContactItem item = new ContactItem();
                // For a member with no [sl_friends] row, every f.* column is NULL, so readUser
                // gets empty values.
                item.info = ContactDatabase.readUser(c);
                // The member's uid comes from the alias of t.[uid]. f.[uid] would be NULL for a
                // member without a friend row, so this line is what keeps userId set.
                item.info.userId = c.getInt(c.getColumnIndex("memberuid"));
                result.add(item);
            }
            return result;
        });
    }

    /**
     * The column name is pasted into the SQL as an identifier, so it must be a real [sl_team]
     * column; the callers here pass only literals. Both a missing row and a failure return
     * missing.
     */
    private int readInt(String column, int teamId, int missing) {
        return UserDb.query("SELECT [" + column + "] FROM [sl_team] WHERE [teamid]=?", new String[] { String.valueOf(teamId) }, missing,
                c -> c.moveToNext() ? c.getInt(0) : missing);
    }

    /**
     * Only the value is bound. The column name is pasted in, so callers pass only fixed column
     * names.
     */
    private void updateColumn(String column, Object value, int teamId) {
        UserDb.execute("UPDATE [sl_team] SET [" + column + "]=? WHERE [teamid]=?", new Object[] { value, teamId });
    }

    /**
     * Reads by column name, so the column order of SELECT * does not matter. The cursor must
     * already be on a row.
     */
    private static TeamInfo readTeam(Cursor c) {
        TeamInfo team = new TeamInfo();
        team.id = c.getInt(c.getColumnIndex("teamid"));
        team.adminId = c.getInt(c.getColumnIndex("adminid"));
        team.time = c.getInt(c.getColumnIndex("time"));
        team.type = c.getInt(c.getColumnIndex("type"));
        team.name = ContactDatabase.text(c, c.getColumnIndex("name"));
        team.icon = ContactDatabase.text(c, c.getColumnIndex("icon"));
        team.sign = ContactDatabase.text(c, c.getColumnIndex("sign"));
        team.notice = ContactDatabase.text(c, c.getColumnIndex("notice"));
        team.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
        // Any value above zero counts as on; 0 and NULL count as off.
        team.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
        team.members = ContactDatabase.text(c, c.getColumnIndex("members"));
        team.memberCount = c.getInt(c.getColumnIndex("memberscount"));
        return team;
    }
}
