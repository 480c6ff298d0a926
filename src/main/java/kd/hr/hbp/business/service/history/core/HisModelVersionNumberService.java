/*
 * Assigns sequential history version numbers, a prefix followed by at least four digits, to new
 * history versions. setVersionNumbers reads in one query the numbers already used by every
 * business object in the batch and groups them by boid. Each eligible record then gets the highest
 * existing number plus one. Numbers handed out earlier in the batch are appended to the same
 * per-boid list, so later records for that boid count them.
 */
package kd.hr.hbp.business.service.history.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史版本号生成：
 * V0001 V0002 V0003 .....
 * 现行版本和临时状态的版本不生成版本号
 */
@SdkInternal
public class HisModelVersionNumberService implements HisModelConstants {

    private static volatile HisModelVersionNumberService service = null;

    private static final String HIS_VERSION_NUM_PREFIX = "V";

    private static final String HIS_VERSION_NUM_DEFAULT = "V0001";

    public static HisModelVersionNumberService getInstance() {
        if (service == null) {
            synchronized (HisModelVersionNumberService.class) {
                if (service == null) {
                    service = new HisModelVersionNumberService();
                }
            }
        }
        return service;
    }

    /**
     * 根据boid查询已有版本号，为versionDataList中每个data设置hisversion
     */
    public void setVersionNumbers(List<DynamicObject> versionDataList) {
        // A null or empty list does nothing. Otherwise the first record's entity is used for the
        // whole list.
        if (versionDataList == null || versionDataList.isEmpty()) {
            return;
        }
        String entityNumber = versionDataList.get(0).getDataEntityType().getName();
        List<Long> boIds = versionDataList.stream()
            .map(versionDy -> versionDy.getLong("boid")).collect(Collectors.toList());
        // 把所有boId对应的全部hisversion按boId存入一个map以备在循环中使用
        Map<Long, List<String>> boVersionNumsMap = queryAllVersionNums(entityNumber, boIds);
        for (DynamicObject versionData : versionDataList) {
            // computeIfAbsent keeps the list in the map, so a boid with no stored versions still
            // remembers numbers given earlier in this batch: two new records for it get V0001,
            // then V0002.
            List<String> allVersionNums = boVersionNumsMap.computeIfAbsent(versionData.getLong("boid"), key -> Lists.newArrayListWithCapacity(1));
            setVersionNumber(versionData, allVersionNums);
        }
    }

    private Map<Long, List<String>> queryAllVersionNums(String entityNumber, List<Long> boIds) {
        // 查询出boids对应的全部hisversion
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Current versions and TEMP rows are left out, the same cases that setVersionNumber never
        // numbers.
        DynamicObjectCollection allVersionDys = helper.queryOriginalCollection("boid,hisversion", new QFilter[]{
            new QFilter("boid", "in", boIds),
            new QFilter("iscurrentversion", "=", Boolean.FALSE),
            new QFilter("datastatus", "!=", HisModelDataStatusEnum.TEMP.getStatus())});
        // 格式为：<boId, List<hisversion>>
        Map<Long, List<String>> result = Maps.newHashMapWithExpectedSize(boIds.size());
        for (DynamicObject allVersionDy : allVersionDys) {
            long boId = allVersionDy.getLong("boid");
            // A new list is taken when the boid is absent and is put into the map only after its
            // first number is added; later rows for that boid reuse it.
            List<String> versionNums = result.getOrDefault(boId, Lists.newArrayListWithCapacity(10));
            versionNums.add(allVersionDy.getString("hisversion"));
            result.putIfAbsent(boId, versionNums);
        }
        return result;
    }

    /**
     * 新增版本需要生成版本号的情况，才给单个versionData设置hisversion
     */
    private void setVersionNumber(DynamicObject versionData, List<String> allVersionNums) {
        if (versionData == null) {
            return;
        }
        // 现行无
        if (versionData.getBoolean("iscurrentversion")) {
            return;
        }
        // 临时的，无
        if (HRStringUtils.equals(versionData.getString("datastatus"), HisModelDataStatusEnum.TEMP.getStatus())) {
            return;
        }
        // 已有的，无
        if (HRStringUtils.isNotEmpty(versionData.getString("hisversion"))) {
            return;
        }
        // 获取最大版本号+1的版本号
        String newVersionNum = getNewVersionNum(allVersionNums);
        versionData.set("hisversion", newVersionNum);
        // Appending the new number makes the next record of the same boid treat it as the current
        // maximum.
        allVersionNums.add(newVersionNum);
    }

    /**
     * 生成一个新版本号
     */
    private String getNewVersionNum(List<String> allVersionNums) {
        if (allVersionNums.isEmpty()) {
            // 返回第一个；HIS_VERSION_NUM_DEFAULT: V0001
            return HIS_VERSION_NUM_DEFAULT;
        }

        // 获取最大版本号，并且版本里的数字最大
        Map<Long, String> map = new HashMap<>(allVersionNums.size());
        // Keys are numeric values, so the ordering is numeric: V10000 ranks above V9999, which
        // text comparison would not do. Empty entries are skipped, and a remainder that is not a
        // number throws NumberFormatException. Example: [V0003, V0012, null] gives keys 3 and 12,
        // so the result is V0013.
        for (String s : allVersionNums) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            map.put(Long.parseLong(s.substring(HIS_VERSION_NUM_PREFIX.length())), s);
        }
        List<Long> list = new ArrayList<>(map.keySet());
        Collections.sort(list);
        if (!list.isEmpty()) {
            //把最大的版本号+1
            return addVersionNumber(map.get(list.get(list.size() - 1)));
        } else {
            // Reached when every stored number was empty.
            return HIS_VERSION_NUM_DEFAULT;
        }
    }

    /**
     * 把最大的版本号+1
     * 取最后的数字加1
     */
    private String addVersionNumber(String hisVersion) {
        String substring = hisVersion.substring(HIS_VERSION_NUM_PREFIX.length());
        // The numeric part is parsed as an int here, while getNewVersionNum parsed it as a long,
        // so a part above Integer.MAX_VALUE throws NumberFormatException.
        int number = Integer.parseInt(substring);
        number += 1;
        return getVersionByNumber(number);
    }

    /**
     * 根据头部的字母加上前面的0占位的版本号
     */
    public String getVersionByNumber(int number) {
        // Pads with zeros to at least four digits: 7 gives V0007 and 123 gives V0123, while 12345
        // gives V12345 with nothing cut off.
        String numStr = String.valueOf(number);
        String hisVersion;
        if (numStr.length() < 4) {
            int i = 4 - numStr.length();
            StringBuilder stringBuilder = new StringBuilder(HIS_VERSION_NUM_PREFIX);
            for (int j = 0; j < i; j++) {
                stringBuilder.append("0");
            }
            hisVersion = stringBuilder.append(numStr).toString();
        } else {
            hisVersion = HIS_VERSION_NUM_PREFIX + numStr;
        }
        return hisVersion;
    }

}
