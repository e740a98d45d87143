/*
 * Gives access to the stored counting units of one database. Each public method passes the stored
 * path and its own arguments to a private native method and returns that result unchanged. The
 * path is checked once in the constructor and never reassigned, so every call on an instance
 * targets the same database.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.Unit;

/**
 * 商品计数单位服务
 */
public class UnitService {

    /**
     * A null or empty path fails here with a RuntimeException, before any native method can be
     * reached.
     */
    public UnitService(String dbPath) {
        if (dbPath == null || dbPath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }

        this.databasePath = dbPath;
    }

    //region native method

    private native int addUnit(String path, Unit unit);

    /**
     * Array overload of addUnit; insertUnits uses it so a whole batch goes to native code in one
     * call.
     */
    private native int addUnit(String path, Unit[] units);

    private native int deleteUnit(String path, String uuid);

    private native int updateUnit(String path,
                                  String uuid,
                                  int decimalDigits,
                                  String name,
                                  String memo,
                                  String property,
                                  int sortIndex);

    private native Unit[] queryUnit(String path);

    //endregion

    /**
     * 添加一个商品计数单位。
     *
     * @param unit  计数单位对象
     * @return 结果
     */
    public int insertUnit(Unit unit) {
        return addUnit(databasePath, unit);
    }

    /**
     * 根据计数单位的UUID，删除用户的计数单位
     * @param UUID 计数单位的UUID
     * @return 结果
     */
    public int removeUnit(String UUID) {
        return deleteUnit(databasePath, UUID);
    }

    /**
     * 批量添加计数单位
     * @param units 计数单位数组
     * @return 结果
     */
    public int insertUnits(Unit[] units) {
        // Resolves to the Unit[] overload of addUnit, not the single-unit one.
        return addUnit(databasePath, units);
    }

    /**
     * 返回计数单位列表
     * @return 计数单位列表
     */
    public Unit[] getUnits() {
        return queryUnit(databasePath);
    }

    /**
     * 更新用户的计数单位信息
     * @param unit  计数单位对象
     * @return 结果
     */
    public int updateUnitInfo(Unit unit) {
        // The unit is unpacked field by field, so only uuid, decimal digits, name, memo, property
        // and sort index reach native code. A null unit throws NullPointerException before the
        // native call.
        return updateUnit(databasePath,
                unit.getUuid(),
                unit.getDecimalDigits(),
                unit.getName(), unit.getMemo(),
                unit.getProperty(),
                unit.getSortIndex());
    }

    /** 数据库路径 */
    private String databasePath;
}
