/*
 * An operator whose execute only fetches the request parameters and then returns, storing nothing
 * in the context.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

public class TempAlphaFixedWorkQueryPolicy extends CommonOperatorSync {



    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();


    }


}
