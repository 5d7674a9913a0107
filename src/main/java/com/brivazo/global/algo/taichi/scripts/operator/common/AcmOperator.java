/*
 * Reads a document list from the operator parameters under the input key and hands it to AcmTool
 * together with the id key and the requested type. Writing results, if any, is left to AcmTool,
 * since this operator puts nothing back into the context itself.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;

import java.util.List;
import java.util.Map;

public class AcmOperator extends CommonOperatorSync {
    /**
     * 输入为List<Map<String, Object>>的pb
     */
    public String input;
    /**
     * docs中用于item id的key
     */
    public String idField;
    /**
     * 生成acm的类型
     */
    public AcmType acmType;

    public AcmOperator(String input, String idField, AcmType acmType) {
        this.input = input;
        this.idField = idField;
        this.acmType = acmType;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // The unchecked cast assumes the earlier operator stored a List of Maps under input; any
        // other type fails here with ClassCastException.
        List<Map<String, Object>> docs = (List<Map<String, Object>>) taichiContext.getOperatorParam(input);
        AcmTool.generateAcm(taichiContext, docs, idField, acmType);
    }
}
