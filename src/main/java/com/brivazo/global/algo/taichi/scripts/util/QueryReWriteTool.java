/*
 * Static helpers for rewriting English shopping queries. They lemmatize text with one shared
 * CoreNLP pipeline, build word spans and index combinations scored by position, turn spelled ages,
 * ranges and prices into digits, tags and price filters, clean punctuation, and correct spelling
 * through Elasticsearch. The pipeline and word lists are static state built once in the static
 * initializer and read by every call. ageNormalize runs its four steps in a fixed order, and only
 * the last step writes into the caller's TaichiParam. errorCorrection first asks the index which
 * words exist, then sends each missing word through edit_one and getCorrectWordMap.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryReWriteTool {
    private final static Logger log = LoggerFactory.getLogger(QueryReWriteTool.class);

    /**
     * Built once in the static block with the tokenize, ssplit, pos and lemma annotators, then
     * shared by every lemmaProcess call; attributeJudge uses it through lemmaProcess.
     */
    private static StanfordCoreNLP pipeline = null;

    /**
     * Maps the number words one to ten to their values; numberNormalize converts a word only when
     * it is a key here.
     */
    static HashMap<String, Integer> numMap;
    /**
     * rangeToMaxNormalize uses only the last character of each mark, so "to" acts as the letter
     * 'o', and it tries the marks in this list order.
     */
    static List<String> rangeMark;
    /**
     * Only read by heightWeightAgeNormalize when it computes a flag that does not affect the
     * result.
     */
    static List<String> ageRecognition;
    /**
     * Plural forms come before singular ones, so "years" is stripped whole instead of leaving a
     * trailing "s" behind after "year" is removed.
     */
    static List<String> timeRecognition;
    /**
     * Stripped from matched age text before the number is parsed, which also leaves these words in
     * the sentence.
     */
    static List<String> kidName;
    /**
     * Stripped from matched price text, including "under", so that only the number remains for
     * Float.parseFloat.
     */
    static List<String> moneyName;
    /**
     * Relative width of the price window that moneyNormalize builds around a price given without
     * "under": 50 dollars gives 40 to 60.
     */
    static float alpha;
    static {
        Properties props = new Properties();
        // The threads property is set to the number of available processors.
        props.put("threads", Runtime.getRuntime().availableProcessors());
        props.put("annotators", "tokenize, ssplit, pos, lemma");
        pipeline = new StanfordCoreNLP(props);
        numMap = new HashMap<String, Integer>
                (){{put("one", 1); put("two", 2); put("three", 3); put("four", 4); put("five", 5); put("six", 6);
                    put("seven", 7); put("eight", 8); put("nine", 9); put("ten", 10);}};
        rangeMark = Arrays.asList("-", "~", "to", "$");
        ageRecognition = Arrays.asList("boys", "boy", "girls", "girl", "kids", "kid", "childrens", "children", "teenagers", "teenager", "babys", "babies", "baby");
        timeRecognition = Arrays.asList("olds", "old", "years", "year", "yrs", "ages", "age", "months", "month", "weeks", "week");
        kidName = Arrays.asList("boys", "girls", "boy", "girl", "kids", "kid");
        moneyName = Arrays.asList("dollars", "dollar", "$", "under");
        alpha = 0.2f;
    }


    /**
     * Returns one lemma per token, in token order across all sentences; the input is lowercased
     * first, so the lemmas come from lowercase text.
     */
    public static List<String> lemmaProcess(String queryWords) {
        List<String> typeQueryList = new ArrayList<>();
        Annotation document = new Annotation(queryWords.toLowerCase());

        pipeline.annotate(document);
        List<CoreMap> words = document.get(CoreAnnotations.SentencesAnnotation.class);

        for (CoreMap word_temp : words) {
            for (CoreLabel token : word_temp.get(CoreAnnotations.TokensAnnotation.class)) {
                String lema = token.get(CoreAnnotations.LemmaAnnotation.class);
                String ori = token.get(CoreAnnotations.OriginalTextAnnotation.class);
                // Keeps the surface form when a two-letter token would shrink to one letter, or
                // when the token ends in "ing" or "ed", so a word such as "running" stays
                // "running" instead of becoming its base verb.
                if ((ori.length() == 2 && lema.length() == 1) || ori.endsWith("ing") || ori.endsWith("ed") ) {
                    lema = ori;
                }
                typeQueryList.add(lema);
            }
        }
        return typeQueryList;
    }

    /**
     * Works on newQueryList in place and returns it. When the two lists differ in length, nothing
     * changes, because positions can no longer be paired.
     */
    public static List<String> specialWordsProcess(List<String> newQueryList, List<String> oldQueryList) {
        //含-或者&的词恢复为原词
        if (newQueryList.size() == oldQueryList.size()) {
            for (int i = 0; i < newQueryList.size(); i++) {
                if (newQueryList.get(i).contains("-") || newQueryList.get(i).contains("&")) {
                    // Collections.replaceAll changes every equal element in the list, not just
                    // position i, so a repeated hyphenated word takes the value of old word i at
                    // all of its positions.
                    Collections.replaceAll(newQueryList, newQueryList.get(i), oldQueryList.get(i));
                }
            }
        }
        return newQueryList;
    }

    /**
     * Keeps the words of queryWordsList that also appear in QueryList, in queryWordsList order and
     * without repeats; for example QueryList [red, shoe] and queryWordsList [red, dress, red,
     * shoe] give [red, shoe]. A null or empty QueryList gives an empty list.
     */
    public static List<String> getDistinctWordsProcess(List<String> QueryList, List<String> queryWordsList) {
        // Starts with a space so that every kept word is stored between spaces, which makes the "
        // word " check below match whole words only.
        String finalQueryWord = " ";
        List<String> finalQueryWordList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(QueryList)) {
            for (String word : queryWordsList) {
                if (QueryList.contains(word) && !finalQueryWord.contains(" " + word + " ")) {
                    finalQueryWord += word + " ";
                    finalQueryWordList.add(word);
                }
            }
        }
        return finalQueryWordList;
    }

    /**
     * Keeps the words of QueryListV1 that do not occur as a substring of QueryListV2 joined by
     * spaces. Both tests are substring tests: "shoe" counts as present when V2 holds "shoes", and
     * V1 [red, shoes, shoe] keeps only red and shoes, because "shoe" is inside "red shoes ".
     */
    public static List<String> getOutDiffWordsProcess(List<String> QueryListV1, List<String> QueryListV2) {
        String finalQueryWord = "";
        List<String> finalQueryWordList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(QueryListV1)) {
            for (String word : QueryListV1) {
                if (!StringUtils.join(QueryListV2, " ").contains(word) && !finalQueryWord.contains(word)) {
                    finalQueryWord += (word + " ");
                    finalQueryWordList.add(word);
                }
            }
        }
        return finalQueryWordList;
    }

    /**
     * Lists every contiguous span, grouped by start index, longest first; [a,b,c] gives "a b c",
     * "a b", "a", "b c", "b", "c". The outer loop also runs at start == size, but len is 0 there,
     * so subList is never called out of range, and an empty list returns an empty result.
     */
    public static List<String> getWordGridProcess(List<String> queryWordsList) {
        List<String> finalWordsList = new ArrayList<>();
        int start = 0;
        int len = queryWordsList.size();
        while (start <= queryWordsList.size()) {
            while (len > 0) {
                finalWordsList.add(StringUtils.join(queryWordsList.subList(start, start + len), " "));
                len--;
            }
            start++;
            len = queryWordsList.size() - start;
        }
        return finalWordsList;
    }

    /**
     * Lists every contiguous span, grouped by end index from the last word backward, with earlier
     * starts first; [a,b,c] gives "a b c", "b c", "c", "a b", "b", "a".
     */
    public static List<String> getReverseWordGridProcess(List<String> queryWordsList) {
        List<String> finalWordsList = new ArrayList<>();
        int len = queryWordsList.size();
        while (len > 0) {
            int start = 0;
            while (start < len) {
                finalWordsList.add(StringUtils.join(queryWordsList.subList(start, len), " "));
                start++;
            }
            len--;
        }
        return finalWordsList;
    }

    //改变形式merge左右两侧
    public static Map<String, Integer> getProductWordGridProcess(List<String> queryWordsList){
        Map<String, Integer> finalWordsMap =  new HashMap<>();
        for (int i = 0; i < queryWordsList.size(); i++) {
            for (int j = 0; j < queryWordsList.size() - i; j++) {
                int Len = queryWordsList.size();
                while (Len - j > i) {
                    String left = StringUtils.join(queryWordsList.subList(i, Len - j), " ");
                    String right = StringUtils.join(queryWordsList.subList(Len, queryWordsList.size()), " ");
                    String word = (left + " " + right).trim();
                    Integer ind = 0;
                    if (StringUtils.isNotBlank(right)) {
                        ind = queryWordsList.size();
                    } else {
                        ind = Len -j;
                    }
                    Len--;
                    // When a phrase is produced twice, the larger end index is kept.
                    if (finalWordsMap.containsKey(word)){
                        ind = Math.max(ind, finalWordsMap.get(word));
                    }
                    finalWordsMap.put(word, ind);
                }
            }
        }
        return finalWordsMap;
    }

    /**
     * Joins the words at the given indices, in index-list order, with single spaces.
     */
    public static String ind2Str(List<String> list, List<Integer> indList) {
        List<String> res = new ArrayList<>();
        for (int id: indList) {
            res.add(list.get(id));
        }
        return StringUtils.join(res, " ");
    }

    /**
     * Weight that ranks first by the last index, then by word count, then by the sum of indices;
     * [0,2] gives 20000+100+2 = 20102. The list must not be empty, because get(size-1) is read.
     */
    public static Integer ind2Weight(List<Integer> indList) {
        return 10000 * indList.get(indList.size() - 1) +
                50 * indList.size() +
                        indList.stream().reduce(0, Integer::sum);
    }

    /**
     * True only when curList starts strictly after lastList ends and at most maxSliceNum positions
     * later; last [0], cur [2] and maxSliceNum 3 pass, because 2-0 = 2.
     */
    public static Boolean isValidCombination(List<Integer> lastList, List<Integer> curList, int maxSliceNum) {
        Boolean flag = false;
        int lastIdx = lastList.get(lastList.size() - 1);
        int curIdx = curList.get(0);
        if (curIdx > lastIdx && curIdx - lastIdx <= maxSliceNum) {
            flag = true;
        }
        return flag;
    }

    public static List<Integer> merge2List(List<Integer> l1, List<Integer> l2) {
        List<Integer> l = new ArrayList<>();
        l.addAll(l1);
        l.addAll(l2);
        return l;
    }

    /**
     * Builds index lists of one, two and three words and maps each joined string to its
     * ind2Weight. Round k chains k flatMap steps onto the singletons, each using maxSliceList[k].
     * So round 1 adds pairs whose gap is at most 3, and round 2 adds triples whose gaps are each
     * at most 2. For [a,b,c]: a→50, b→10051, c→20052, "a b"→10101.
     */
    public static Map<String, Integer> queryPermutation(List<String> wordsList) {
        int n = wordsList.size();
        List<List<Integer>> idxList = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            List<Integer> tmp = new ArrayList<>(1);
            tmp.add(i);
            idxList.add(tmp);
        }

        List<List<Integer>> indCombination = new ArrayList<>();
        int[] maxSliceList = new int[]{1, 3, 2};
        for (int k = 0; k < maxSliceList.length; k++) {
            Stream<List<Integer>> stream = idxList.stream();
            for (int j = 1; j < k + 1; j++) {
                int maxSlice = maxSliceList[k];
                // maxSlice is copied into a fresh local on every pass so that the lambda captures
                // an effectively final value; the stream is lazy and only runs at collect.
                stream = stream.flatMap(l1 -> idxList.stream()
                        .filter(tmp1 -> isValidCombination(l1, tmp1, maxSlice))
                        .map(l2 -> merge2List(l1, l2))
                );
            }
            indCombination.addAll(stream.collect(Collectors.toList()));
        }

        // If two index lists join to the same string, for example when a word is repeated in
        // wordsList, the larger weight is kept.
        return indCombination.stream().collect(Collectors.toMap(p -> ind2Str(wordsList, p), p -> ind2Weight(p), Math::max));
    }

    /**
     * Same weight formula as ind2Weight, over strictly increasing index lists of three and two
     * words with gaps of at most 2, plus every single word. Input of 15 or more words returns an
     * empty map, which bounds the number of combinations.
     */
    public static Map<String, Integer> getValidProductWordGridProcess(List<String> queryWordsList){
        Map<String, Integer> finalWordsMap =  new HashMap<>();
        if (queryWordsList.isEmpty() || queryWordsList.size() >= 15){
            return finalWordsMap;
        }
        // tagList is the all-zero used-flag list that getCombination expects; it is restored after
        // each recursion, so reusing it across the three calls is sound.
        List<Integer> tagList = new ArrayList<>();
        for (int i = 0; i < queryWordsList.size(); i++) {
            tagList.add(0);
        }
        List<List<Integer>> finalIndList = new ArrayList<>();
        finalIndList.addAll(getCombination(tagList, 3, new ArrayList<>(), new ArrayList<>(), 2));
        finalIndList.addAll(getCombination(tagList, 2, new ArrayList<>(), new ArrayList<>(), 2));
        finalIndList.addAll(getCombination(tagList, 1, new ArrayList<>(), new ArrayList<>(), 1));

        for (List<Integer> indList: finalIndList){
            List<String> curWordList = new ArrayList<>();
            for (Integer ind: indList) {
                curWordList.add(queryWordsList.get(ind));
            }
            String curWord = StringUtils.join(curWordList, " ");
            Integer weight = 10000 * indList.get(indList.size() - 1) +
                                50 * indList.size() +
                                indList.stream().reduce(0, Integer::sum);
            // A duplicate string, for example from a repeated word, is overwritten by whichever
            // combination comes later in generation order; it is not the maximum as in
            // queryPermutation.
            finalWordsMap.put(curWord, weight);
        }
        return finalWordsMap;
    }

    /**
     * Pairs the first word with spans of the remaining words read back to front, and keeps results
     * of at most three tokens. [a,b,c,d] gives "a c b", "a b", "a d c", "a c", "a d". The list
     * must be non-empty.
     */
    public static List<String> getCombinationList(List<String> queryWordsList){
        List<String> combinationList = new ArrayList<>();
        String firstWord = queryWordsList.get(0);
        List<String> otherList = queryWordsList.subList(1, queryWordsList.size());
        // otherList is a subList view, so this reverse also reorders positions 1 onward of the
        // caller's list.
        Collections.reverse(otherList);
        List<String> newList = getReverseWordGridProcess(otherList);

        for (String word : newList){
            String cur = firstWord.trim() + " " + word.trim();
            if (cur.split(" ").length > 3){
                continue;
            }
            combinationList.add(cur);
        }
        return combinationList;
    }

    /**
     * Lists every increasing word subsequence of length 1 up to min(size, 5) with at most two
     * skipped words between neighbours; [a,b,c] gives a, b, c, "a b", "a c", "b c", "a b c". Lists
     * of size 0 or 1, or of size 10 or more, are returned as the same object, unchanged.
     */
    public static List<String> getThrowWordGridProcess(List<String> queryWordsList){
        if (queryWordsList.size() <= 1 ||queryWordsList.size() >= 10){
            return  queryWordsList;
        }

        List<Integer> tagList = new ArrayList<>();
        for (int i = 0; i < queryWordsList.size(); i++) {
            tagList.add(0);
        }
        List<List<Integer>> finalIndList = new ArrayList<>();
        for (int i = 1; i <= Math.min(queryWordsList.size(), 5); i++){
            finalIndList.addAll(getCombination(tagList, i, new ArrayList<>(), new ArrayList<>(), 3));
        }
        List<String> finalWordsList = new ArrayList<>();
        for (List<Integer> indList: finalIndList){
            List<String> curWordList = new ArrayList<>();
            for (Integer ind: indList) {
                curWordList.add(queryWordsList.get(ind));
            }
            String curWord = StringUtils.join(curWordList, " ");
            finalWordsList.add(curWord);
        }
        return finalWordsList;
    }



    /**
     * Backtracking generator of strictly increasing index lists of length n, where neighbouring
     * indices differ by at most gap. The results are appended to finalRes in lexicographic order.
     * tagList must start with all zeros and midRes must start empty; both are restored before
     * return. With size 4, n 2 and gap 2, the output is [0,1], [0,2], [1,2], [1,3], [2,3].
     */
    public static List<List<Integer>> getCombination(List<Integer> tagList, Integer n, List<Integer> midRes,
                                             List<List<Integer>> finalRes, Integer gap) {
        if (tagList.size() < n){
            return finalRes;
        }
        if (midRes.size() >= n){
            List<Integer> cur = new ArrayList<>();
            cur.addAll(midRes);
            finalRes.add(cur);
            return finalRes;
        }
        for (int i = 0; i < tagList.size(); i++) {
            // The last index in midRes is already flagged 1, so together with "last <= i" this
            // admits only indices after it; the first index may be any position.
            if (tagList.get(i) == 0 && (midRes.size() <= 0 || (midRes.get(midRes.size() - 1) <= i
                            && i - midRes.get(midRes.size() - 1) <= gap))) {
                tagList.set(i, 1);
                midRes.add(i);
                finalRes = getCombination(tagList, n, midRes, finalRes, gap);
                midRes.remove(midRes.size() - 1);
                tagList.set(i, 0);
            }
        }
        return finalRes;
    }

    /**
     * True when the string contains at least one digit anywhere.
     */
    public static boolean HasDigit(String content) {
        boolean flag = false;
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(content);
        if (m.matches()) flag = true;
        return flag;
    }

    /**
     * Requires at least one character, and only ASCII letters and digits.
     */
    public static boolean isLetterDigit(String str) {
        String regex = "^[a-z0-9A-Z]+$";
        return str.matches(regex);
    }

    public static boolean isDigit(String str) {
        String regex = "^[0-9]+$";
        return str.matches(regex);
    }

    /**
     * Tests for at least one ASCII capital letter; other scripts are not counted.
     */
    public static boolean containsUpperCase(String str) {
        String regex = ".*[A-Z]+.*";
        Matcher m = Pattern.compile(regex).matcher(str);
        return m.matches();
    }

    /**
     * Returns false as soon as any lemma of the text is one of the person words below, and true
     * otherwise, including for empty text.
     */
    public static boolean attributeJudge(String str) {
        boolean flag = true;
        List<String> typeQueryList = lemmaProcess(str);
        List<String> wordList = Arrays.asList("woman", "women", "man", "men", "girl", "boy", "dad", "mom", "daughter", "son", "father", "mother");
        for (String word : typeQueryList) {
            if (wordList.contains(word)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Replaces oriWord only where it stands as a whole space-separated token; the padding makes
     * the first and last tokens match too. For example, "red shoes" with oriWord "shoe" is left as
     * is. An exact whole-string match is replaced directly, and the result is always trimmed.
     */
    public static String getReplace(String productWords, String oriWord, String newWord) {
        String newProductWords = "";
        if (productWords.equals(oriWord)) {
            newProductWords = productWords.replace(oriWord, newWord).trim();
        } else {
            productWords = ' ' + productWords + ' ';
            newProductWords = productWords.replace(' ' + oriWord + ' ', ' ' + newWord + ' ').trim();
        }
        return newProductWords;
    }

    /**
     * Maps a gender or age word to a space-separated string of the words that conflict with it; a
     * new map is built on every call.
     */
    public static Map<String, String> oppositeMap() {
        Map<String, String> result = new HashMap<>();
        result.put("man", "woman women boy girl baby kid children");
        result.put("men", "woman women boy girl baby kid children");
        result.put("mans", "woman women boy girl baby kid children");
        result.put("mens", "woman women boy girl baby kid children");
        result.put("woman", "man men boy girl baby kid children");
        result.put("women", "man men boy girl baby kid children");
        result.put("womans", "man men boy girl baby kid children");
        result.put("womens", "man men boy girl baby kid children");
        result.put("girl", "man men woman women adult");
        result.put("girls", "man men woman women adult");
        result.put("boy", "man men woman women adult");
        result.put("boys", "man men woman women adult");
        return result;
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers that add or remove elements get
     * UnsupportedOperationException; the same holds for the two lists below.
     */
    public static List<String> specialCateItem() {
        return Arrays.asList("747826311141015552", "747826309928861696", "749641469530218496", "749641468762660864", "749641467844108288",
                "749641465746956288", "749641464350253056", "749641466061529088", "749641464207646720", "747812372374110208",
                "747812373032615936", "747812399624503296", "747812413058859008", "747812412211609600", "747812408466096128",
                "747812408990384128", "747812406033399808", "747812407178444800", "747812407715315712", "747812404347289600",
                "747812405504917504", "747812403818807296", "747812402145280000", "747812400463364096", "747812397107920896",
                "749630734834081792", "747909314873671680", "747909317146984448", "747909499183972352", "747909306283737088",
                "749630734347542528", "747909495442653184", "748896060935512064", "748896060486721536", "747909435015315456",
                "748896059463311360", "748896060021153792", "749630733462544384", "747909399401480192", "749357708863352832",
                "749357710725623808", "749357710117449728", "749357711249911808", "749357711744839680");
    }

    public static List<String> specialCateSourceV1() {
        return Arrays.asList("155814", "155826", "142877");
    }

    public static List<String> specialCateSourceV2() {
        return Arrays.asList("155826", "155828", "155894", "155834", "155982");
    }

    /**
     * Fetches up to 10 suggestion pairs and, for each key in the map's iteration order, replaces
     * every digit-free token that contains the key as a substring with the whole suggested value.
     * The query is split again for each key, so later keys see earlier replacements. The result is
     * always passed through algoTitleCleaner, even when there are no suggestions.
     */
    public static String getAssociativeWord(TaichiContext taichiContext, String queryWord) {
        Map<String, String> result = searchAssociativeRecPolicy(taichiContext, queryWord, 10);
        if (!result.isEmpty()) {
            for(String word: result.keySet()){
                for(String oriWord : queryWord.split(" ")) {
                    if (!HasDigit(oriWord) && oriWord.contains(word)) {
                        queryWord = getReplace(queryWord, oriWord, result.get(word));
                    }
                }
            }
        }
        queryWord = algoTitleCleaner(queryWord);
        return queryWord;
    }

    private static Map<String, String> searchAssociativeRecPolicy(TaichiContext taichiContext, String queryWords, int size) {
        SearchRequest associativeWordQuery =
                EsKeywordRelationTool.associativeOnlyWordQuery(taichiContext, queryWords, size);
        return EsTool.searchOnlySuggest(taichiContext, associativeWordQuery, queryWords, size);
    }

    /**
     * Order matters: numbers are spelled out as digits and ranges cut to their upper bound before
     * the age and price steps, whose patterns need digits. The added spaces let the
     * whitespace-bounded patterns match at either end, and the result is not trimmed afterwards.
     */
    public static String ageNormalize(TaichiParam taichiParam, String queryWord) {
        queryWord = " " + queryWord + " ";
        queryWord = numberNormalize(queryWord);
        queryWord = rangeToMaxNormalize(queryWord);
        queryWord = heightWeightAgeNormalize(queryWord);
        queryWord = moneyNormalize(taichiParam, queryWord);
        return queryWord;
    }

    /**
     * The patterns match a number word before a year or month word, as in "five years ", or an age
     * word before a number word, as in " age seven". Stripping the time words leaves the number
     * word, so " five years old " becomes " 5 years old ".
     */
    public static String numberNormalize(String sentence) {
        Pattern numberPattern = Pattern.compile("((one|two|three|four|five|six|seven|eight|nine|ten)\\s*+(years|yrs|year|months|month)+\\s)|(\\s+(ages|age)+\\s*+(one|two|three|four|five|six|seven|eight|nine|ten))");
        Matcher number_info_matcher = numberPattern.matcher(sentence);
        // The matcher keeps scanning the original text while sentence is rebuilt, and each replace
        // changes every copy of the matched text.
        while (number_info_matcher.find()) {
            String numberWord = number_info_matcher.group();
            String matched = numberWord;
            for (String word : timeRecognition) {
                numberWord = numberWord.replace(word, "").trim();
            }
            if (numMap.containsKey(numberWord)) {
                int arabicNum = numMap.get(numberWord);
                // The number word is replaced only inside the matched text.
                sentence = sentence.replace(matched, matched.replace(numberWord, String.valueOf(arabicNum)));
            }
        }
        return sentence;
    }

    /**
     * Collapses "a SEP b" to b. For example, "3 - 5" becomes "3-5" and is cut after '-' to "5"; "3
     * to 5" is cut after 'o'; "10-$20" is cut after '-' and then after '$', leaving "20".
     */
    private static String rangeToMaxNormalize(String sentence) {
        //拿最大值
        Pattern rangePattern = Pattern.compile("\\d+\\s*(-|to|~|-+\\s*+\\$)\\s*\\d+");
        Matcher range_info_matcher = rangePattern.matcher(sentence);
        //逐个遍历range信息
        while (range_info_matcher.find()) {
            String range_info = range_info_matcher.group();
            String max_num = range_info.replace(" ", "").trim();
            for (String mark : rangeMark) {
                int index = max_num.indexOf(mark.charAt(mark.length() - 1));
                if (index != -1) {
                    max_num = max_num.substring(index + 1);
                }
            }
            sentence = sentence.replace(range_info, max_num);
        }
        return sentence;
    }

    /**
     * Separates digit runs from the text before them with spaces: "abc12" gives "abc 12" and
     * "a1b2" gives "a 1 b 2". \d* also yields an empty match at each non-digit position, and each
     * empty match only advances end by one.
     */
    public static String letterDigitNormalize(String sentence) {
        Pattern InfoPattern = Pattern.compile("\\d*");
        Matcher info_matcher = InfoPattern.matcher(sentence);
        String res = "";
        int start = 0;
        int end = 0;
        List<String> strList = new ArrayList<>();
        while(info_matcher.find()) {
            if ("".equals(info_matcher.group())) {
                end += 1;
            } else {
                strList.add(sentence.substring(start, end));
                res = info_matcher.group();
                strList.add(res);
                end += res.length();
                start = end;
            }
        }
        // Text after the last digit run is never added to strList, so any input that ends in a
        // non-digit fails this check and is returned unchanged; "12abc" is an example.
        if (!StringUtils.join(strList, "").trim().equals(sentence)) {
            return sentence;
        } else {
            return StringUtils.join(strList, " ").trim();
        }
    }

    /**
     * Finds age phrases such as "5 years old" or " age 5", removes them and puts an age tag at the
     * front. Months or weeks give newborn, ages up to 3 give toddler, up to 13 give kid, and up to
     * 18 give teenager; older ages get no tag. For example, " 5 years old shoes " becomes "kid
     * shoes ".
     */
    private static String heightWeightAgeNormalize(String sentence) {
        Set<String> importantProp = new HashSet<>();
        Pattern InfoPattern = Pattern.compile("\\d+\\s*+(years|yrs|year|months|month|weeks|week|ages|age|boys|boy|girls|girl|kids|kid)+\\s+(olds|old|\\s*)");
        Matcher info_matcher = InfoPattern.matcher(sentence);
        Pattern newInfoPattern = Pattern.compile("\\s+(years|yrs|year|months|month|weeks|week|ages|age|boys|boy|girls|girl|kids|kid)+\\s*+\\d+");
        Matcher new_info_matcher = newInfoPattern.matcher(sentence);
        List<String> info_list = new ArrayList<>();
        boolean is_add = true;
        for (String word : ageRecognition) {
            if (Arrays.asList(sentence.split(" ")).contains(word)) {
                is_add = false;
            }
        }
        while (info_matcher.find()) {
            info_list.add(info_matcher.group());
        }
        // The number-after-word pattern is tried only when no number-before-word phrase was found.
        if (info_list.size() == 0) {
            //把新匹配的list加入info_list
            while (new_info_matcher.find()) {
                info_list.add(new_info_matcher.group());
            }
            if (info_list.size() == 0) {
                return sentence;
            }
        }
        //获取年龄信息
        for (String info : info_list) {
            //改源文
            boolean is_replace = true;
            boolean is_baby = false;
            for (String word : kidName) {
                // The kid words are removed before the phrase is removed from the sentence, so "5
                // boys" removes only the "5" and "boys" stays in the text.
                info = info.replace(word, "").trim();
            }
            String age_str = info;
            if (age_str.contains("month")) {
                is_baby = true;
            }
            if (age_str.contains("week")) {
                is_baby = true;
            }
            for (String word : timeRecognition) {
                age_str = age_str.replace(word, "").trim();
            }
            // After the kid and time words are stripped, only the number should remain; anything
            // else makes parseFloat throw NumberFormatException.
            float age = Float.parseFloat(age_str);
            //改标签
            if (is_baby) {
                importantProp.add("newborn");
            } else if (age <= 3) {
                importantProp.add("toddler");
            } else if (age > 3 && age <= 13) {
                importantProp.add("kid");
            } else if (age > 13 && age <= 18) {
                importantProp.add("teenager");
            }
            //是否修改原文
            if (is_replace) {
                sentence = sentence.replace(info, "");
            }
        }
        //特征添加进句首
        StringBuilder sentenceBuilder = new StringBuilder(sentence);
        // Each tag is inserted at index 0 with no separator of its own, so the result depends on
        // the leading space that ageNormalize adds.
        for (String important_prop : importantProp) {
            sentenceBuilder.insert(0, important_prop);
        }
        sentence = sentenceBuilder.toString();
        return sentence;
    }

    /**
     * Turns each price phrase into bounds that are appended to the priceLt and priceGt lists of
     * params' "filterMap", then removes the phrase from the text. "under 50 dollars" adds 5000 and
     * 0; "50 dollars" adds 6000 and 4000. Bounds are the price times 100, truncated to int.
     */
    private static String moneyNormalize(TaichiParam taichiParam, String sentence) {
        Set<String> importantProp = new HashSet<>();
        Pattern InfoPattern = Pattern.compile("(under+\\s*)?+((\\d+\\s*+(dollars|dollar|\\$)+\\s*)|(\\s*+(dollars|dollar|\\$)+\\s*+\\d+))");
        Matcher info_matcher = InfoPattern.matcher(sentence);
        List<String> info_list = new ArrayList<>();
        while (info_matcher.find()) {
            info_list.add(info_matcher.group());
        }
        //获取金额信息
        for (String info : info_list) {
            //改源文
            String num = info;
            for (String word : moneyName) {
                num = num.replace(word, "").trim();
            }
            float num_float = Float.parseFloat(num);
            float min_num = 0;
            float max_num = 0;
            if (info.contains("under")) {
                max_num = num_float;
            } else {
                min_num = num_float - num_float*alpha;
                max_num = num_float + num_float*alpha;
            }

            // 改金额区间int
            Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiParam.getParams().get("filterMap");
            List<Object> priceLtList = MapUtils.getObject(filterMap, "priceLt", new ArrayList<>());
            List<Object> priceGtList = MapUtils.getObject(filterMap, "priceGt", new ArrayList<>());
            priceLtList.add((int) (max_num * 100));
            filterMap.put("priceLt", priceLtList);

            priceGtList.add((int) (min_num * 100));
            filterMap.put("priceGt", priceGtList);

            taichiParam.getParams().put("filterMap", filterMap);

            sentence = sentence.replace(info, "");
        }
        //特征添加进句首
        StringBuilder sentenceBuilder = new StringBuilder(sentence);
        for (String important_prop : importantProp) {
            sentenceBuilder.insert(0, important_prop);
        }
        sentence = sentenceBuilder.toString();
        return sentence;
    }

    /**
     * Lowercases the text, removes possessive "'s" and separated dashes and dots, and keeps
     * alphanumeric tokens whole. For other tokens, each run of other characters becomes one space.
     * For example, "Kid's Shoes (Red)!" becomes "kid shoes red". Null or empty input returns an
     * empty string.
     */
    public static String algoTitleCleaner(String text){
        String result = "";
        if (text == null || text.length() <= 0){
            return result;
        }
        text = text.trim().toLowerCase();
        text = " " + text + " ";
        List<String> removePuncs = Arrays.asList("&amps;", "'s ", "- ", " -", " - ", "\\. ", " \\.", " \\. ");
        for(String p : removePuncs){
            // replaceAll reads each entry as a regex, which is why the dots are escaped; the
            // padding lets the entries that need a space match at the ends.
            text = text.replaceAll(p, " ");
        }
        text = text.trim();
        String[] words = StringUtils.split(text, " ");
        List<String> wordList = new ArrayList<>();
        for(String w:words){
            if (StringUtils.isAlphanumeric(w)){
                wordList.add(w);
            } else {
                String[] charList = w.split("");
                StringBuilder keepChars = new StringBuilder(w.length());
                String lastChar = "";
                for(String s:charList){
                    // The symbols - . $ and & are kept inside a token, except directly after a
                    // character that was turned into a space; such a symbol is dropped.
                    if (StringUtils.isAlphanumeric(s) ||
                            ((s.equals("-") || s.equals(".") || s.equals("$") || s.equals("&")) &&
                                    !lastChar.equals(" "))) {
                        keepChars.append(s);
                        lastChar = s;
                    } else if (!lastChar.equals(" ")){
                        keepChars.append(" ");
                        lastChar = " ";
                    }
                }
                String aliasW = keepChars.toString().trim();
                if (aliasW != null && aliasW.length() > 0){
                    // The cleaned token may now hold inner spaces but is added as one element; the
                    // join below splits it back into words.
                    wordList.addAll(Arrays.asList(aliasW));
                }
            }

        }

        if (wordList.size() > 0) {
            result = StringUtils.join(wordList, " ");
        }
        return result;
    }

    /**
     * Returns every distinct string one edit away: 27 inserts (a–z or space) at each of the len+1
     * cuts, len deletes, 26 replacements per position, and len-1 adjacent swaps. For "shoe", that
     * is 246 before duplicates are removed. The order comes from the HashSet and is not fixed. The
     * input itself is always included, because a replacement with the same letter reproduces it.
     */
    public static List<String> edit_one(String queryWord) {
        List<String> resultList = new ArrayList<>();
        if (StringUtils.isBlank(queryWord)) {
            return resultList;
        }
        String letters = "abcdefghijklmnopqrstuvwxyz";
        String lettersWithSpace = " abcdefghijklmnopqrstuvwxyz";
        List<List<String>> splits = new ArrayList<>();
        HashSet<String> resSet = new HashSet<String>();
        int Len = queryWord.length();
        for (int i = 0; i <= Len; i++) {
            splits.add(Arrays.asList(queryWord.substring(0, i), queryWord.substring(i, Len)));
        }
        //deletes
        //transposes
        //replace
        //insert
        String curLetter = "";
        for (List<String> curSplit: splits) {
            String left = curSplit.get(0);
            String right = curSplit.get(1);
            for (int i = 0; i < lettersWithSpace.length(); i++) {
                curLetter = lettersWithSpace.substring(i, i + 1);
                String insertString = left + curLetter + right;
                resSet.add(insertString.trim());
            }
            if (StringUtils.isNotBlank(right)) {
                String deleteString = left + right.substring(1);
                resSet.add(deleteString.trim());
                for (int i = 0; i < letters.length() ; i++) {
                    curLetter = letters.substring(i, i + 1);
                    String replaceString = left + curLetter + right.substring(1);
                    // Replacement results are not trimmed, unlike the other edit kinds.
                    resSet.add(replaceString);
                }
            }
            if (right.length() > 1) {
                String transposeString = left + right.charAt(1) + right.charAt(0) + right.substring(2);
                resSet.add(transposeString.trim());
            }
        }
        resultList.addAll(resSet);
        return resultList;
    }

    /**
     * Sends the one-edit candidates to the index and returns the lowercased "word" of the hit with
     * the largest "cnt", or "" when nothing matches. "cnt" must be an Integer, because the
     * comparator casts it.
     */
    public static String getCorrectWordMap(TaichiContext taichiContext, String queryWord) {
        queryWord = queryWord.trim();
        String result = "";
        if (StringUtils.isBlank(queryWord)) {
            return result;
        }
        List<String> candidateWords = edit_one(queryWord);
        if (candidateWords.isEmpty()) {
            return result;
        }
        SearchRequest searchValidWordRequest =
                EsKeywordRelationTool.validItemWordQuery(candidateWords);

        List<Map<String, Object>> validWordResult = EsTool.search(taichiContext, searchValidWordRequest);

        validWordResult.sort(Comparator.comparing((Map<String,Object> h) ->((Integer)h.get("cnt"))).reversed());
        if (!validWordResult.isEmpty()) {
            result = MapUtils.getString(validWordResult.get(0), "word", "").toLowerCase();
        }
        return result;
    }

    /**
     * Only digit-free words that are missing from the index are corrected. Each one costs a
     * further search through getCorrectWordMap, and is replaced as a whole token when a correction
     * is found. Blank or one-character queries, and queries with nothing to correct, are returned
     * trimmed but otherwise unchanged.
     */
    public static String errorCorrection(TaichiContext taichiContext, String queryWord){
        queryWord = queryWord.trim();
        if (StringUtils.isBlank(queryWord) || queryWord.length() == 1) {
            return queryWord;
        }
        List<String> allWordsList = new ArrayList<>();
        for(String word: queryWord.split(" ")){
            word = word.trim();
            if (StringUtils.isNotBlank(word) && !HasDigit(word)){
                allWordsList.add(word);
            }
        }
        if (allWordsList.isEmpty()) {
            return queryWord;
        }
        // 查出已存在的词，其余不存在的词才进行纠错
        SearchRequest searchAllWordRequest =
                EsKeywordRelationTool.existItemWordQuery(allWordsList);
        List<Map<String, Object>> allWordResult = EsTool.search(taichiContext, searchAllWordRequest);
        List<String> validWordsList = new ArrayList<>();
        for (Map<String, Object> resMap: allWordResult){
            String word = MapUtils.getString(resMap, "word", "").toLowerCase();
            if (StringUtils.isNotBlank(word)) {
                validWordsList.add(word);
            }
        }
        // The index words are lowercased before this removal, so a query word with capital letters
        // never counts as found and is always sent for correction.
        allWordsList.removeAll(validWordsList);
        if (allWordsList.isEmpty()) {
            return queryWord;
        }
        //进行替换
        queryWord = " " + queryWord + " ";
        for (String word: allWordsList) {
            String res = getCorrectWordMap(taichiContext, word);
            if (StringUtils.isBlank(res)) {continue;}
            queryWord = getReplace(queryWord, word, res);
        }
        return queryWord.trim();
    }

}
