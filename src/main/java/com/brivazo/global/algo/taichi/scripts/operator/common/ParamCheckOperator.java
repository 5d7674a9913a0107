/*
 * Rejects a request whose rows or offset is negative by throwing IllegalArgumentException, and
 * does nothing otherwise.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

public class ParamCheckOperator extends CommonOperatorSync {

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        //参数校验：当前仅校验rows和offset是否非法
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Zero passes, so a request for zero rows continues and yields an empty page later.
        if (taichiParam.getRows() < 0 || taichiParam.getOffset() < 0) {
            throw new IllegalArgumentException("rows or offset illegal");
        }
    }
}
