/*
 * Takes the final document list from the operator parameters, cuts it to the requested number of
 * rows and sets it as the request result. In debug mode it also attaches the request parameters
 * and the debug map. It then replaces the data with a completed copy from EsCompleteTool.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsCompleteTool;

import java.util.List;
import java.util.Map;

public class ResultOperator extends CommonOperatorSync {

    /**
     * 输入为List<Map<String, Object>>的pb
     */
    public String input;

    public ResultOperator(String input) {
        this.input = input;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> result = (List<Map<String, Object>>) taichiContext.getOperatorParam(input);

        //taichiResult设置
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Offset is not applied here; rows 0 gives an empty list. A negative rows value makes
        // subList throw, and ParamCheckOperator rejects that case when it has run first.
        List<Map<String, Object>> datas = result.subList(0, Math.min(taichiParam.getRows(), result.size()));
        TaichiResult taichiResult = taichiContext.getTaichiResult();
        // subList returns a view, so later changes to the source list show through in the result
        // data.
        taichiResult.setData(datas);

        //调试信息
        if (taichiContext.isDebugMode()) {
            taichiContext.debugInfo("_request_params_", taichiContext.getTaichiParam());
            taichiResult.setDebug(taichiContext.debugInfoAsMap());
            //补齐-调试用
            taichiResult.setData(EsCompleteTool.itemComplete4Debug(taichiContext, datas));
        }
    }
}
