/*
 * execute has an empty body, so running this operator leaves the context unchanged.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

public class CommonEsRecallMergeOperator extends CommonOperatorSync {

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
    }
}
