/*
 * Looks for a site referenced by the query. It takes the distinct query words stored by earlier
 * operators and strips out their product and brand words, in both lemma and original forms. It
 * then searches Elasticsearch with word grids of what is left. From the first hit with a non-blank
 * id, it writes that id to outputV1. It writes the distinct query minus that hit's "searchNames"
 * to outputV2. Both outputs are empty lists when the query or the leftover words are blank, and
 * when no hit has an id.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchWebsiteQuery extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchWebsiteQuery.class);
    public String outputV1;
    public String outputV2;

    public SearchWebsiteQuery(String outputV1,String outputV2) {
        this.outputV1 = outputV1;
        this.outputV2 = outputV2;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        taichiContext.getTaichiParam();
        Map<String,Object> preResultMap = (Map<String,Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, String> lemmaToOriMap = (Map<String, String>)MapUtils.getObject(preResultMap,"lemmaToOriMap", new HashMap<>());
        // These lists are read under fixed keys, so the operators that store them need to run
        // first. A missing list makes StringUtils.join return null, and the trim call then throws.
        List<String> productWordsList = (List<String>)taichiContext.getOperatorParam("productWordsList");
        List<String> brandWordsList = (List<String>)taichiContext.getOperatorParam("brandWordsList");
        List<String> distinctWordsList = (List<String>)taichiContext.getOperatorParam("distinctWordsList");
        String productWords = StringUtils.join(productWordsList," ").trim();
        String brandWords = StringUtils.join(brandWordsList," ").trim();
        String queryWords = StringUtils.join(distinctWordsList, " ").trim();
        // productAndBrandWords may start or end with a space when one side is empty; blank pieces
        // are skipped below.
        String productAndBrandWords = productWords + " " + brandWords;

        if (StringUtils.isBlank(queryWords)){
            taichiContext.putOperatorParamWithEmptyList(outputV1);
            taichiContext.putOperatorParamWithEmptyList(outputV2);
            return;
        }

        // An untouched copy is kept because queryWords is rewritten in the loop, and the site-name
        // stripping below must start from the full distinct query.
        String distinctWords = queryWords;

        for (String word : productAndBrandWords.split(" ")){
            // Only product or brand words with a lemmaToOriMap entry are removed. For each, the
            // mapped original form is replaced first and then the word itself.
            if (StringUtils.isNotBlank(word) && lemmaToOriMap.containsKey(word)){
                queryWords = QueryReWriteTool.getReplace(queryWords,lemmaToOriMap.get(word),"");
                queryWords = QueryReWriteTool.getReplace(queryWords,word,"");
            }
        }

        List<String> queryWordsList = new ArrayList<>();
        // The replacements leave empty gaps between spaces; this loop drops those empty tokens.
        for(String word : queryWords.split(" ")){
            if (StringUtils.isNotBlank(word)){
                queryWordsList.add(word);
            }
        }
        // If the query consisted only of product and brand words, nothing is left to match, and no
        // site search is sent.
        if (queryWordsList.isEmpty()){
            taichiContext.putOperatorParamWithEmptyList(outputV1);
            taichiContext.putOperatorParamWithEmptyList(outputV2);
            return;
        }

        List<String> allQueryWordsList = QueryReWriteTool.getWordGridProcess(queryWordsList);
        SearchRequest searchWebsiteRequest = EsKeywordRelationTool.siteSearchQuery(
                taichiContext,allQueryWordsList);
        List<Map<String,Object>> idResult = EsTool.search(taichiContext,searchWebsiteRequest);
        List<String> sourceIdList = new ArrayList<>();
        List<String> sourceQuery = new ArrayList<>();
        // Hits with a blank id are skipped along with their names. The break means only the first
        // usable hit contributes.
        for (Map<String,Object> tmp : idResult){
            String id = MapUtils.getString(tmp,"id","");
            List<String> searchNames = (List<String>) MapUtils.getObject(tmp,"searchNames",new ArrayList<>());
            if(StringUtils.isNotBlank(id)){
                sourceIdList.add(id);
                for (String word : searchNames){
                    distinctWords = QueryReWriteTool.getReplace(distinctWords,word,"");
                }

                // sourceQuery stays empty when removing the site names leaves nothing, even though
                // the id is still reported.
                if (StringUtils.isNotBlank(distinctWords)){
                    sourceQuery.add(distinctWords);
                }
                break;
            }
        }
        taichiContext.putOperatorParam(outputV1, sourceIdList);
        taichiContext.putOperatorParam(outputV2, sourceQuery);
    }
}
