/*
 * Reads the request parameter "tagList" and publishes two values: under outputV1, true only when
 * that list exists and is non-empty; under outputV2, the list itself. When the parameter map or
 * the entry is missing, outputV2 gets a new empty list and outputV1 gets false.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.List;

public class BulletStyleVerifyOperator extends CommonOperatorSync {
    public String outputV1;
    public String outputV2;

    public BulletStyleVerifyOperator(String outputV1, String outputV2){
        super();
        this.outputV1 = outputV1;
        this.outputV2 = outputV2;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        List<String> tag_list = new ArrayList<>();
        if (taichiParam.getParams() != null && taichiParam.getParams().get("tagList") != null){
            // Unchecked cast; a value that is not a List throws ClassCastException here.
            tag_list = (List<String>)taichiParam.getParams().get("tagList");
        }
        boolean flag = false;
        if (!tag_list.isEmpty()){
            flag = true;
        }
        taichiContext.putOperatorParam(outputV1, flag);
        taichiContext.putOperatorParam(outputV2, tag_list);
    }
}
