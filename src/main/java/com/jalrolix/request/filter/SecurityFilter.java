/*
 * Screens incoming HTTP requests against regex rules loaded at init from an XML resource on the
 * classpath. It adds up the scores of the rules that match and answers 404 once the total reaches
 * a configured threshold. init parses global settings, aborted parameter names, error types,
 * rules, rule groups and URI white-list entries into shared maps, then creates a fixed thread
 * pool. For each request, doFilter wraps it and hands it to processReq, which checks a
 * white-listed URI only with the rule groups bound to each parameter and checks any other request
 * with every rule. Each input is matched by submitting one task per rule to the pool and waiting
 * at most one second for all of them, while match messages collect in a per-request list stored as
 * a request attribute.
 */
package com.jalrolix.request.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SecurityFilter implements Filter {

    /**
     * Markers searched for in a multipart part header line; getValueAfter drops the closing quote
     * that follows either of them.
     */
    private static final String FILENAME = "; filename=\"";
    private static final String CONTENT_TYPE = "multipart/form-data";
    private static final String BOUNDARY = "boundary=";
    private static final String NAME = "; name=\"";
    /**
     * Request attribute key under which doFilter stores the per-request list of match messages
     * that every check method appends to.
     */
    private static final String LOGINFO = "viettel.securityFilter.log";
    private Logger log = Logger.getLogger(SecurityFilter.class);
    private Logger attackLog = Logger.getLogger("webframework.security.filter.Log");
    /**
     * Set only from the filterState element at init; while false, doFilter forwards every request
     * unchanged with no wrapping, checking or logging.
     */
    private boolean checkSecurity = false;
    /**
     * Created at the end of loadSecurityConfig with threadPoolSize threads and shared by all
     * requests; checkOneInputData submits one MatchRule per applied rule to it.
     */
    private ExecutorService es; //pooling thread
    /**
     * Replaced by the threshold-score element at init; a request whose accumulated score reaches
     * it gets a 404 and is not passed down the chain.
     */
    private int thresholdScore = 1000000; // for blocking.
    /**
     * Maps rule id to its Rule; filled at init in document order and only read while requests are
     * handled.
     */
    private HashMap<String, Rule> ruleList = new HashMap<String, Rule>(); //rule list
    /**
     * All rule ids in document order; this exact list object is shared by any rule group declared
     * with rule '*', by each WhiteReq as its fallback, and by the normal request checks.
     */
    private ArrayList<String> ruleIDList = new ArrayList<String>();    // all rule
    /**
     * Keyed by the white-list uri attribute, which is compared with the request URI minus its
     * first character.
     */
    private HashMap<String, WhiteReq> whiteReqList = new HashMap<String, WhiteReq>();
    /**
     * Names from aborted-params; their values are skipped by the normal and white-list parameter
     * checks, but the multipart checks do not consult this list.
     */
    private ArrayList<String> abortParamList = new ArrayList<String>();    //parameter will not check
    /**
     * Set from multipartReqState; when true, multipart/form-data bodies are parsed so their field
     * values and file names are scored as well.
     */
    private boolean checkMultipartReq = false;
    /**
     * Init component
     *
     * @param config
     * @throws javax.servlet.ServletException
     */
    public void init(FilterConfig config) throws ServletException {
        // Any configuration problem is thrown from loadSecurityConfig as a ServletException, so
        // init fails instead of returning with a partly built rule set.
        log.info("read filter config file");
        loadSecurityConfig("securityConfig.xml");
    }

    public void doFilter(ServletRequest request,
            ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        if (checkSecurity) {
            // passed records that control has reached the downstream chain, so the catch block can
            // tell a screening failure, which becomes a 404, from an exception thrown further
            // down, which is rethrown.
            boolean passed = false;
            try {
                HttpServletRequest req = null;
                HttpServletResponse res = null;
                int accumulatedScore = 0;
                // parse form parameters before the wrapper takes the input stream
                request.getParameterMap();
                log.debug("Start process request ...");
                // Non-HTTP requests and responses are forwarded unchecked, and passed is set first
                // so an exception from the chain propagates.
                if (!(request instanceof HttpServletRequest)) {
                    log.info("no HttpServletRequest --> abort");
                    passed = true;
                    chain.doFilter(request, response);
                    return;
                }
                // use own class to read param when request is in active state.
                req = new MyRequestWrapper((HttpServletRequest) request); 
                if (response instanceof HttpServletResponse) {
                    res = (HttpServletResponse) response;
                } else {
                    log.info("no HttpServletResponse --> abort");
                    passed = true;
                    chain.doFilter(request, response);
                    return;
                }
                // A new list is created for every request and stored on the wrapper so each check
                // method can fetch it from the request instead of taking it as an argument.
                ArrayList<String> logStrList = new ArrayList<String>();                
                req.setAttribute(LOGINFO, logStrList);
                accumulatedScore = processReq(req);
                log.debug("Stop process request");
                // The leading slash is removed, so the logged name has the same form as the
                // white-list keys.
                String reqURI = req.getRequestURI().substring(1);
                // Scores above zero are logged even below the threshold; logNormalReq itself picks
                // error or warn level.
                if (accumulatedScore > 0) {
                    logNormalReq(reqURI, accumulatedScore, logStrList);
                }
                // Example: with a threshold of 100, rules scoring 60 and 50 matched on one request
                // give 110, so the client gets 404 "Not Available" and the chain is never called.
                if (accumulatedScore >= thresholdScore) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Available");
                    return;
                }
                passed = true;
                // The wrapper, not the original request, is what downstream filters and the
                // servlet receive.
                chain.doFilter(req, res);

            } catch (Exception ex) {
                // Exceptions from the downstream chain propagate unchanged; only failures raised
                // while screening are logged and converted to a 404.
                if (passed) {
                    throw ex;
                }
                log.error(ex.getMessage(), ex);
                if (response instanceof HttpServletResponse) {
                    HttpServletResponse res = (HttpServletResponse) response;
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Available");
                }
            }
        } else {
            chain.doFilter(request, response);
        }

    }

    public void destroy() {
        log.info("stop thread pool");
        // es is null when config loading failed before the pool was created; shutdownNow
        // interrupts rule tasks still running.
        if (es != null) {
            es.shutdownNow();
        }
    }

    /**
     * Read filter config
     *
     * @throws ServletException
     */
    @SuppressWarnings("empty-statement")
    private void loadSecurityConfig(String configFileName) throws ServletException {
        try {
            // A leading slash is stripped because class loader resource names are relative; the
            // slash form is then tried as a fallback when the relative name is not found.
            String resourceName = configFileName.startsWith("/") ? configFileName.substring(1) : configFileName;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream xml = cl.getResourceAsStream(resourceName);
            if (xml == null) {
                log.error("configFileName: " + configFileName);
                xml = cl.getResourceAsStream("/" + resourceName);
            }

            // These two maps exist only during loading: rules keep the mapped error type name, and
            // white-list entries keep each group's rule id list rather than the group.
            HashMap<String, String> errorTypeList = new HashMap<String, String>();
            HashMap<String, RuleGroup> ruleGroupList = new HashMap<String, RuleGroup>();

            if (xml == null) {
                log.error("configFileName: " + configFileName + ": " + cl.getResourceAsStream(configFileName));
                throw new ServletException("File config problem");
            }
            SAXReader reader = new SAXReader();
            Document doc = reader.read(xml);
            Element root = doc.getRootElement();

            // The first child element of the root is read as the global settings block whatever
            // its name, while the later sections are looked up by element name.
            Iterator<Element> rootItr = root.elements().iterator();
            Element item;
            String ruleGroupID;
            String ruleID;
            
            //global elements
            item = rootItr.next();
            // thread pool--------------------------------------------------------------
            Element threadPoolSize;
            int poolSize = 0;
            threadPoolSize = item.element("threadPoolSize");
            // A missing element or a non-numeric value throws here, and the generic catch rethrows
            // it from init as a ServletException.
            poolSize = Integer.parseInt(threadPoolSize.attributeValue("value"));
            log.debug("threadPoolSize = " + poolSize);

            //check securityFilter active state ---- ---------------------------------------
            Element filterStateNode;
            filterStateNode = item.element("filterState");
            // Any value other than exactly "active", including a missing attribute, leaves the
            // filter inactive.
            checkSecurity = ("active").equals(filterStateNode.attributeValue("value"));
            log.debug("checkSecurity = " + checkSecurity);

            // check mulitpartRequets -------------------------------------------------------
            Element multipartReqStateNode;
            multipartReqStateNode = item.element("multipartReqState");
            checkMultipartReq = ("active").equals(multipartReqStateNode.attributeValue("value"));
            log.debug("checkMultipartReq = " + checkMultipartReq);

            //---------------------------------- thershold score--------------------------------
            Element thresholdNode;
            thresholdNode = item.element("threshold-score");
            thresholdScore = Integer.parseInt(thresholdNode.attributeValue("value"));
            log.debug("thresholdScore = " + thresholdScore);

            //-------------------------------- aborted parameter ------------------------------
            Element abortedParamsNode = root.element("aborted-params");
            String abortedParams = "";
            Iterator<Element> itemsItr = abortedParamsNode.elements().iterator();
            while (itemsItr.hasNext()) {
                item = itemsItr.next();
                abortedParams = item.attributeValue("name");
                // Duplicate names are rejected, so each aborted parameter appears once in the list
                // scanned by isAbortParams.
                if (abortParamList.contains(abortedParams)) {
                    throw new ServletException("Aborted param id duplicate: " + abortedParams);
                }
                log.debug("Aborted param: " + abortedParams);
                abortParamList.add(abortedParams);
            }
            //---------------------------------Define error type---------------------------------
            Element errorTypeNode = root.element("error-types");
            itemsItr = errorTypeNode.elements().iterator();
            while (itemsItr.hasNext()) {
                item = itemsItr.next();
                String id = item.attributeValue("id");
                String value = item.attributeValue("name");
                log.debug(String.format("error-type id: %s, name: %s", id, value));
                // Error type ids must be unique because rules refer to them by id and store only
                // the mapped name.
                if (errorTypeList.containsKey(id)) {
                    throw new ServletException("Error type id duplicate: " + id);
                }
                errorTypeList.put(id, value);
            }
            // ----------------------------------------------------------

            //------------------------------------- Define rule----------------------------------
            Element ruleNode = root.element("rules");
            ruleID = "";
            String errorType = "";
            String syntax = "";
            String score = "";
            itemsItr = ruleNode.elements().iterator();
            while (itemsItr.hasNext()) {
                item = itemsItr.next();
                Rule rule = new Rule();
                ruleID = item.attributeValue("id");
                // Rule ids must be unique, and each rule must reference an error type declared in
                // the earlier section.
                if (ruleList.containsKey(ruleID)) {
                    throw new ServletException("Rule id duplicate: " + ruleID);
                }
                rule.setId(ruleID);
                errorType = item.attributeValue("type");
                if (!errorTypeList.containsKey(errorType)) {
                    throw new ServletException("Error error type is not existed: " + errorType);
                }
                rule.setType(errorTypeList.get(errorType));

                syntax = item.elementText("syntax");
                // Whitespace around the XML text is trimmed so it does not become part of the
                // regex; an empty syntax makes makePattern return null, and the rule is rejected
                // below.
                syntax = (syntax != null) ? syntax.trim() : syntax;
                rule.setPattern(makePattern(syntax));
                if (rule.getPattern() == null) {
                    throw new ServletException("Rule pattern is invalid ");
                }
                score = item.attributeValue("score");
                rule.setScore(Integer.parseInt(score));
                log.debug(String.format("Rule id: %s, error-type: %s, syntax: %s, score: %s", ruleID, errorType, syntax, score));
                // The map and the ordered id list are updated together, so both always describe
                // the same set of rules.
                ruleList.put(ruleID, rule);
                ruleIDList.add(ruleID);
            }
            // ---------------------------------------------------------------

            //-------------------------------- Group rule -----------------------------------
            Element ruleGroupNode = root.element("rule-groups");
            ruleGroupID = "";
            itemsItr = ruleGroupNode.elements().iterator();
            while (itemsItr.hasNext()) {
                item = itemsItr.next();
                RuleGroup ruleGroup = new RuleGroup();
                ruleGroupID = item.attributeValue("id");
                log.debug("read config of rule group: " + ruleGroupID);
                if (ruleGroupList.containsKey(ruleGroupID)) {
                    throw new ServletException("Rule group id duplicate: " + ruleGroupID);
                }
                // The group id must be numeric to be stored on the RuleGroup, but its string form
                // is the key white-list entries use to look it up.
                ruleGroup.setId(Integer.parseInt(ruleGroupID));
                ArrayList<String> groupRuleIDList = new ArrayList<String>();
                Iterator<Element> itemItr = item.elements().iterator();
                while (itemItr.hasNext()) {
                    Element itemItem = itemItr.next();
                    ruleID = itemItem.attributeValue("rule");
                    log.debug("rule id: " + ruleID);
                    // A '*' entry makes the group use the shared list of all rules; entries before
                    // it are discarded with the local list, and entries after it are never read.
                    if ("*".equals(ruleID)) {
                        groupRuleIDList = ruleIDList;
                        break;
                    }
                    if (!ruleList.containsKey(ruleID)) {
                        throw new ServletException("Rule id is not existed: " + ruleID);
                    }
                    // A rule may appear only once per group, so it is never scored twice for the
                    // same input.
                    if (groupRuleIDList.contains(ruleID)) {
                        throw new ServletException(String.format("Rule id %s is duplicate in rule group %s ", ruleID, ruleGroupID));
                    }
                    log.debug(String.format("Rule id: %s \n", ruleID));
                    groupRuleIDList.add(ruleID);
                }

                ruleGroup.setRuleList(groupRuleIDList);
                ruleGroupList.put(ruleGroupID, ruleGroup);
            }
            // ---------------------------------------------------------------------------

            //------------------------------- White list--------------------------
            Element whiteListNode = root.element("white-list");
            String uri = "";
            String paramName = "";
            itemsItr = whiteListNode.elements().iterator();
            while (itemsItr.hasNext()) {
                item = itemsItr.next();
                // Each entry receives the full rule list as the fallback for parameters it does
                // not name.
                WhiteReq whiteReq = new WhiteReq(ruleIDList);
                HashMap<String, ArrayList<String>> param = new HashMap<String, ArrayList<String>>();
                HashMap<String, String> paramInfo = new HashMap<String, String>();
                uri = item.attributeValue("uri");
                whiteReq.setUri(uri);
                log.debug("read config of white request: " + uri);
                Iterator<Element> itemItr = item.elements().iterator();
                while (itemItr.hasNext()) {
                    Element itemItem = itemItr.next();
                    ruleGroupID = itemItem.attributeValue("rule-group");
                    // Rule groups must be declared in the earlier section before a white-list
                    // parameter can refer to them.
                    if (!ruleGroupList.containsKey(ruleGroupID)) {
                        throw new ServletException("Rule group id is not existed: " + ruleGroupID);
                    }
                    paramName = itemItem.attributeValue("name");
                    // The name "*" sets the rules for every parameter not named explicitly; if a
                    // name repeats, the later group replaces the earlier one.
                    param.put(paramName, ruleGroupList.get(ruleGroupID).getRuleList());
                    paramInfo.put(paramName, ruleGroupID);

                    log.debug("ruleGroupID: " + ruleGroupID);
                }
                whiteReq.setParam(param);
                // checkAllPass reads the param map, so it must run after setParam.
                whiteReq.checkAllPass();
                whiteReq.setParamsInfo(paramInfo);
                // A later entry with the same uri replaces an earlier one.
                whiteReqList.put(whiteReq.getUri(), whiteReq);
            }

            //---------------- init threadpool----------------------------------------
            es = Executors.newFixedThreadPool(poolSize);
        } catch (ServletException ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new ServletException(ex);
        }
    }

    /**
     * convert regular expression to regular expression pattern
     *
     * @param regularExpression
     * @return
     */
    private static Pattern makePattern(String regularExpression) {
        // An empty expression yields null, which the caller treats as an invalid rule.
        if (!regularExpression.equals("")) {
            Pattern pattern;
            // Patterns beginning with "(?i" are compiled with the CASE_INSENSITIVE flag as well as
            // their inline flag.
            if (regularExpression.startsWith("(?i")) {
                pattern = Pattern.compile(regularExpression, Pattern.CASE_INSENSITIVE);
            } else {
                pattern = Pattern.compile(regularExpression);
            }
            return pattern;
        } else {
            return null;
        }
    }

    private int processReq(HttpServletRequest request) throws UnsupportedEncodingException {
        int accumulatedScore = 0;
        // The lookup needs an exact string match, so a URI that differs from the key only by a
        // trailing slash is handled as a normal request.
        WhiteReq whiteReq = whiteReqList.get(request.getRequestURI().substring(1));
        if (whiteReq != null) {
            accumulatedScore = processWhiteReq(request, whiteReq);
        } else {
            accumulatedScore = processNormalReq(request);
        }
        return accumulatedScore;
    }

    /**
     * Each stage returns as soon as the running total reaches the threshold, so the later inputs
     * are never matched for a request that is already blocked.
     */
    public int processNormalReq(HttpServletRequest request) throws UnsupportedEncodingException {
        int accumulatedScore = 0;

        //----- check request URI ----------------------------------- 
        // check query string
        accumulatedScore = checkReqURI(request);
        if (accumulatedScore >= thresholdScore) {
            return accumulatedScore;
        }

        //----- check request params ----------------------------------
        accumulatedScore += checkNormalReqParams(request);
        if (accumulatedScore >= thresholdScore) {
            return accumulatedScore;
        }

        // check if attach file is uploaded 
        if (checkMultipartReq) {
            if (isUploadFileRequest(request)) {
                // check parameter in request body
                accumulatedScore += checkNormalFieldMultipartReq(request);
            }
        }
        return accumulatedScore;
    }

    private int processWhiteReq(HttpServletRequest request, WhiteReq whiteReq) {
        int accumulatedScore = 0;
        // The white-list log line is written for every request to this URI, whatever its score
        // turns out to be.
        logWhiteReq(whiteReq);
        // check parameter in request URI
        if (!whiteReq.isAllPass()) {
            accumulatedScore = checkWhiteReqParams(request, whiteReq);
        }
        if (accumulatedScore >= thresholdScore) {
            return accumulatedScore;
        }

        // check if attach file is uploaded 
        if (checkMultipartReq) {
            if (isUploadFileRequest(request)) {
                // check parameter in request body
                accumulatedScore += checkWhiteFieldMultipartReq(request, whiteReq);
            }
        }
        return accumulatedScore;
    }

    private int checkReqURI(HttpServletRequest request) throws UnsupportedEncodingException {
        String reqQs = request.getQueryString();
        // An absent or blank query string scores 0 without being decoded.
        if (reqQs == null || "".equalsIgnoreCase(reqQs.trim())) {
            return 0;
        }
        String enc = request.getCharacterEncoding();
        // Falls back to UTF-8 when the request declares no character encoding.
        if (enc == null || "".equalsIgnoreCase(enc.trim())) {
            enc = "UTF-8";
        }
        // Decoding turns '+' into spaces and %xx escapes into characters, so rules see plain text;
        // a malformed escape throws IllegalArgumentException, which doFilter converts into a 404.
        String queryString = URLDecoder.decode(reqQs, enc);

        ArrayList<String> logStrList = (ArrayList<String>) request.getAttribute(LOGINFO);
        int accumulatedScore = checkOneInputData("request URI", queryString, ruleIDList, logStrList);
        return accumulatedScore;
    }

    /**
     * check normal parameter contain attack string?
     *
     * @param request
     * @return
     */
    private int checkNormalReqParams(HttpServletRequest request) {
        int accumulatedScore = 0;
        ArrayList<String> logStrList = (ArrayList<String>) request.getAttribute(LOGINFO);
        Map<String, String[]> map = request.getParameterMap();//Map<String,String[]> 
        // reg check all parameter
        for (Map.Entry<String, String[]> entry : map.entrySet()) {

            String paramName = entry.getKey();
            // Example: for a=1&a=2, the value 2 is never matched against any rule.
            String paramValue = entry.getValue()[0];//only first value
            if (!isAbortParams(paramName)) {
                accumulatedScore += checkOneInputData(paramName, paramValue, ruleIDList, logStrList);
            }
            // Returns once the running total reaches the threshold, leaving the remaining
            // parameters unchecked.
            if (accumulatedScore >= thresholdScore) {
                return accumulatedScore;
            }
        }
        return accumulatedScore;
    }

    private int checkWhiteReqParams(HttpServletRequest request, WhiteReq whiteReq) {
        int accumulatedScore = 0;
        ArrayList<String> logStrList = (ArrayList<String>) request.getAttribute(LOGINFO);
        Map<String, String[]> map = request.getParameterMap();//Map<String,String[]> 
        // check all parameter
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue()[0];//only first value
            if (!isAbortParams(paramName)) {
                // Each parameter uses the rule list its white-list entry assigns, falling back
                // first to the entry's '*' list and then to all rules.
                accumulatedScore += checkOneInputData(paramName, paramValue, whiteReq.getApplyRuleIdList(paramName), logStrList);
            }
            if (accumulatedScore > thresholdScore) {
                return accumulatedScore;
            }
        }
        return accumulatedScore;
    }

    /**
     * check one input
     *
     * @param inputName
     * @param inputData
     * @param applyRuleIDList
     * @param logStrList
     * @return
     */
    private int checkOneInputData(String inputName, String inputData, ArrayList<String> applyRuleIDList, ArrayList<String> logStrList) {
        // A null or empty rule list, such as the one from an all-pass '*' group, scores 0 and
        // submits no tasks.
        if ((applyRuleIDList != null) && (!applyRuleIDList.isEmpty())) {
            // check parameter                
            CheckedResult checkedResult = new CheckedResult(inputName, applyRuleIDList.size());
            for (String ruleId : applyRuleIDList) {
                // check each rule
                MatchRule matchRule = new MatchRule(checkedResult, inputData, ruleList.get(ruleId));
                // Tasks run on the shared pool, so concurrent requests compete for the same
                // threadPoolSize threads; the returned Future is not kept.
                es.submit(matchRule);
            }

            synchronized (checkedResult) {
                // All rules for this one input share a one-second budget; the time left is
                // recomputed after each wakeup, so early or spurious wakeups do not extend it.
                long deadline = System.currentTimeMillis() + 1000L;
                long remaining = 1000L;
                while (!checkedResult.isComplete() && remaining > 0) {
                    try {
                        checkedResult.wait(remaining);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and stops waiting; the unfinished result is
                        // then handled below as a timeout.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
                if (!checkedResult.isComplete()) {
                    log.error("Error when process match rule");
                    logStrList.add(String.format("Input: %s, rule matching not completed", inputName));
                    // An unfinished check returns the threshold itself, so the request is blocked;
                    // with a threshold of 100, a single slow input yields exactly 100.
                    return thresholdScore;
                }
            }
            int score = checkedResult.getScore();
            // Rule messages are copied into the request's list only when the input scored
            // something.
            if (score > 0) {
                for (String logStr : checkedResult.logList) {
                    logStrList.add(logStr);
                }
            }
            return checkedResult.getScore();
        }
        return 0;
    }

    /**
     * Exact, case-sensitive comparison against the configured names.
     */
    private boolean isAbortParams(String applyParam) {
        for (String param : abortParamList) {
            if (param.equals(applyParam)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUploadFileRequest(HttpServletRequest request) {
        String contentType = request.getHeader("Content-type");     //Original base on 'POST' Method.
        // Any header containing multipart/form-data counts, for example "multipart/form-data;
        // boundary=abc".
        if ((contentType != null) && (contentType.contains(CONTENT_TYPE))) { //it's easy to forge     
            return true;
        }
        return false;
    }

    /**
     * Returns the text from just after the first occurrence of key to the end of input, minus the
     * last character for the name and filename markers. For example, the line
     * `Content-Disposition: form-data; name="user"` with key NAME gives user.
     */
    private String getValueAfter(String input, String key) {        
        String matchStr = "";
        int indexBegin = input.indexOf(key, 0) + key.length();
        int indexEnd = input.length();
        // drop the closing quote
        if (FILENAME.equals(key) || NAME.equals(key)) {
            indexEnd--;
        }
        // Only reachable for an empty input with a quote-dropping key, where the end index becomes
        // -1.
        if (indexEnd < 0) {
            return "";
        }
        matchStr = input.substring(indexBegin, indexEnd);
        return matchStr;
    }

    private String getBoundary(HttpServletRequest request) {
        String boundary = "";
        String contentType = request.getHeader("Content-type");     //Original base on 'POST' Method.        
        //check header of request
        if ((contentType != null) && (contentType.contains(CONTENT_TYPE))) { 
            // For "multipart/form-data; boundary=abc" this gives "--abc", the form of the line
            // that starts each part in the body; an empty result makes getMultipartData skip
            // parsing.
            boundary = "--" + getValueAfter(contentType, BOUNDARY);
        }
        return boundary;
    }

    private void logNormalReq(String reqURI, int accumulatedScore, ArrayList<String> logStrList) {
        String message = "";
        // Each message is indented on its own line below a header naming the URI and the total
        // score.
        for (String logStr : logStrList) {
            message += "                    " + logStr + "\n";
        }
        // Blocked requests are logged at error level and lower positive scores at warn level.
        if (accumulatedScore >= thresholdScore) {
            attackLog.error(String.format("Attack request: %s, score: %d\n%s\n", reqURI, accumulatedScore, message));
        } else if (accumulatedScore > 0) {
            attackLog.warn(String.format("Match rule request: %s, score: %d\n%s\n", reqURI, accumulatedScore, message));
        }
    }

    private void logWhiteReq(WhiteReq whiteReq) {
        String reqURI = whiteReq.getUri();
        if (whiteReq.isAllPass()) {
            attackLog.info(String.format("White request: %s, all param is aborted with all rule", reqURI));
        } else {
            String message = "";
            HashMap<String, String> paramsInfo = whiteReq.getParamsInfo();
            // Lists each named parameter with the rule group id that applies to it, taken from
            // paramsInfo.
            for (String paramName : paramsInfo.keySet()) {
                message += String.format("                    Parame name: %s, checked rule group: %s \n", paramName, paramsInfo.get(paramName));
            }
            attackLog.info(String.format("White request: %s\n%s", reqURI, message));
        }
    }

    /**
     * this function get name of field (name, filename, field value) in multipart request
     *
     * @param request
     * @return
     */
    private ArrayList<MultipartReq> getMultipartData(HttpServletRequest request) {
        // Reads the body line by line as UTF-8 and records, for each part, either its file name or
        // its field name with every value line up to the next boundary. File content is never
        // recorded, because after a file header the outer loop goes back to scanning for the next
        // line that equals the boundary. The result keeps the order of parts in the body.
        BufferedReader bufferedReader = null;
        MyServletInputStream inputStream = null;        // new class used
        ArrayList<MultipartReq> multipartReqList = new ArrayList<MultipartReq>();
        try {
            // The request must be one whose input stream is a MyServletInputStream; any other
            // stream type throws ClassCastException, which doFilter converts into a 404.
            inputStream = (MyServletInputStream) request.getInputStream();
            String boundary = getBoundary(request);
            if ((!boundary.isEmpty()) && (inputStream != null)) {
                // The stream is flagged before reading, and setDone is called in the finally block
                // on every exit path, including a read failure.
                inputStream.setAborted(false);
                // UTF-8 is used regardless of the request's declared character encoding.
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                MultipartReq multipartFieldReq;
                while ((line = bufferedReader.readLine()) != null) {
                    // check each line contain "boundary" or not
                    if (line.equals(boundary)) {
                        // Get field name
                        while ((line = bufferedReader.readLine()) != null) {
                            // check file field or not
                            if (line.contains(FILENAME)) {
                                MultipartReq multipartFileReq = new MultipartReq();
                                // Every file part is logged and matched under the same input name,
                                // with its file name as the value.
                                multipartFileReq.setFieldName("File name");
                                multipartFileReq.addFieldValue(getValueAfter(line, FILENAME));
                                multipartFileReq.setIsFile(true);
                                multipartReqList.add(multipartFileReq);
                                //skip content
                                break;
                            }
                            // check field or not
                            if (!line.contains(NAME)) {
                                break;
                            }
                            multipartFieldReq = new MultipartReq();
                            multipartFieldReq.setFieldName(getValueAfter(line, NAME));
                            multipartFieldReq.setIsFile(false);
                            multipartReqList.add(multipartFieldReq);
                            bufferedReader.readLine();// skip blank line
                            // get all line value
                            while ((line = bufferedReader.readLine()) != null) {
                                // A value line containing the boundary ends the value; because
                                // this loop consumes that line, the enclosing loop reads the next
                                // part's header line directly.
                                if (line.contains(boundary)) {
                                    break;
                                }
                                multipartFieldReq.addFieldValue(line);
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Read failures are rethrown unchecked, and doFilter's catch block converts them into
            // a 404.
            throw new IllegalStateException("get file name problem", ex);
        } finally {
            if (inputStream != null) {
                inputStream.setDone();
            }
        }
        return multipartReqList;
    }

    private int checkNormalFieldMultipartReq(HttpServletRequest request) {
        int accumulatedScore = 0;
        ArrayList<String> logStrList = (ArrayList<String>) request.getAttribute(LOGINFO);
        ArrayList<MultipartReq> multipartReqList = getMultipartData(request);
        for (MultipartReq part : multipartReqList) {
            // Field values and file names are both matched against every rule, and aborted
            // parameter names are not consulted here.
            accumulatedScore += checkOneInputData(part.getFieldName(), part.getFieldValue(), ruleIDList, logStrList);
            if (accumulatedScore >= thresholdScore) {
                return accumulatedScore;
            }
        }
        return accumulatedScore;
    }

    private int checkWhiteFieldMultipartReq(HttpServletRequest request, WhiteReq whiteReq) {
        int accumulatedScore = 0;
        String fieldName;

        ArrayList<String> logStrList = (ArrayList<String>) request.getAttribute(LOGINFO);
        ArrayList<MultipartReq> multipartReqList = getMultipartData(request);
        for (MultipartReq part : multipartReqList) {
            // Form fields use the rules the white-list entry assigns to their name, while file
            // names are always matched against every rule.
            if (!part.isFile()) {  //check field name
                fieldName = part.getFieldName();
                accumulatedScore += checkOneInputData(fieldName, part.getFieldValue(),
                        whiteReq.getApplyRuleIdList(fieldName), logStrList); //check field value
                if (accumulatedScore >= thresholdScore) {
                    return accumulatedScore;
                }
            } else { // always check file name                           
                accumulatedScore += checkOneInputData(part.getFieldName(), part.getFieldValue(), ruleIDList, logStrList); //check field value
                if (accumulatedScore >= thresholdScore) {
                    return accumulatedScore;
                }
            }
        }
        return accumulatedScore;
    }
}
