/*
 * Parsed settings build up in two fields: pluginIntros, read by match and typeMatchers, and
 * insteadMatchers, read by filterPluginAddon. Both answers therefore reflect only what loadPlugins
 * has processed so far. Errors are contained at three levels (per resource, per tracing point and
 * per instead rule), so a bad entry is logged and the rest still load. Each tracing point is
 * parsed by a nested builder whose converters turn attribute text into the component id, argument
 * type list and intercept point type.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom;

import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.PluginLoadFilter;
import com.jd.evlerix.profiler.service.PluginLoader;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.utils.AddonMatcher;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

/**
 * Reads every META-INF/evlerix/plugin.xml resource. Tracing points become CustomPlugins, and
 * instead-plugin entries become filters that reject matching plugin addons.
 */
public class CustomPluginLoader implements PluginLoader, PluginLoadFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomPluginLoader.class);

    /**
     * Reused for every resource. processPluginXml reconfigures the factory before each parse.
     */
    private XPath                      xPath                 = XPathFactory.newInstance().newXPath();
    private DocumentBuilderFactory     docBuilderFactory     = DocumentBuilderFactory.newInstance();

    /**
     * Plugins grouped by fail-safe class matcher: tracing points of one class share one list.
     */
    private Map<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>> pluginIntros = new HashMap<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>>();
    /**
     * Instead rules from all resources. filterPluginAddon rejects an addon that matches any of
     * them.
     */
    private List<AddonMatcher> insteadMatchers = new ArrayList<AddonMatcher>();

    @Override
    public void loadPlugins(ProfilerContext profilerContext) {
        Enumeration<URL> urlEnumeration = AgentLoader.loadResources("META-INF/evlerix/plugin.xml");

        // Each resource is handled in its own try, so a resource that cannot be read or parsed is
        // logged and the next one is still tried.
        while (urlEnumeration.hasMoreElements()) {
            try {
                URL url = urlEnumeration.nextElement();
                processPluginXml(url);
            } catch (Throwable e) {
                LOGGER.error("process custom plugin XML error.", e);
            }
        }
    }

    private void processPluginXml(URL url) throws IOException, ParserConfigurationException, SAXException,
            XPathExpressionException {
        // keep external entities out of the parsed plugin settings
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        InputStream is = null;
        try {
            LOGGER.info("load custom plugin setting. {}", url);

            is = url.openStream();
            Document pluginDoc = docBuilder.parse(is);

            // Tracing points and instead rules are read from the same parsed document, one after
            // the other.
            initInterceptors(pluginDoc);
            initInsteadPolicies(pluginDoc);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void initInterceptors(Document pluginDoc) throws XPathExpressionException {
        NodeList tpNodes = getNodes("/evlerix/tracing/tracing-point", pluginDoc);

        // Each tracing point is built in its own try, so a bad attribute such as a non-numeric
        // componentId drops only that entry.
        for (int i = 0; i < tpNodes.getLength(); i++) {
            try {
                CustomPlugin customPlugin = TracingPointPluginBuilder
                        .parse(tpNodes.item(i)).build();

                ElementMatcher.Junction<TypeDescription> matcher = ElementMatchers.failSafe(customPlugin.classMatcher());
                // The first plugin for a matcher creates its list, and later ones with an equal
                // matcher append to it.
                if (!pluginIntros.containsKey(matcher)) {
                    pluginIntros.put(matcher, new ArrayList<PluginIntroduction>());
                }
                pluginIntros.get(matcher).add(customPlugin);

                LOGGER.warn("evlerix custom plugin TracingPoint '{}' loaded", customPlugin.pluginName());
            } catch (Exception e) {
                LOGGER.error("load custom plugin TracingPoint error.", e);
            }
        }
    }
    
    private void initInsteadPolicies(Document pluginDoc) throws XPathExpressionException {
        NodeList itNodes = getNodes("/evlerix/instead/instead-plugin", pluginDoc);

        for (int i = 0; i < itNodes.getLength(); i++) {
            try {
                // The match attribute text is handed to AddonMatcher.parse. A failure here skips
                // only this rule.
                String matchPattern = XmlUtils.getAttribute("match", itNodes.item(i));
                insteadMatchers.add(AddonMatcher.parse(matchPattern));

                LOGGER.warn("evlerix plugin instead policy '{}' loaded", matchPattern);
            } catch (Exception e) {
                LOGGER.error("load plugin instead policy error.", e);
            }
        }
    }

    private NodeList getNodes(String path, Node node) throws XPathExpressionException {
        // Evaluates the expression from the given node and returns every matching node as a
        // NodeList.
        return (NodeList) xPath.evaluate(path, node, XPathConstants.NODESET);
    }

    @Override
    public List<PluginIntroduction> match(TypeDescription target) {
        List<PluginIntroduction> matchedPlugin = new ArrayList<PluginIntroduction>();

        // Scans all matchers on each call and merges the lists of every one that matches. No match
        // gives a new empty list.
        for (Map.Entry<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>> entry : pluginIntros.entrySet()) {
            if (entry.getKey().matches(target)) {
                matchedPlugin.addAll(entry.getValue());
            }
        }

        return matchedPlugin;
    }

    @Override
    public Collection<? extends ElementMatcher.Junction<TypeDescription>> typeMatchers() {
        // Returns the HashMap's live key set, so matchers added by a later loadPlugins call show
        // up in it.
        return pluginIntros.keySet();
    }

    @Override
    public int loadOrder() {
        return 0;
    }

    @Override
    public boolean filterPluginAddon(Addon pluginAddon) {
        // The first instead rule that matches rejects the addon. With no rules, every addon
        // passes.
        for(AddonMatcher insteadMatcher : insteadMatchers){
            if(insteadMatcher.match(pluginAddon)){
                return false;
            }
        }
        
        return true;
    }

    /**
     * Holds the attributes of one tracing-point element until build turns them into a
     * CustomPlugin.
     */
    private static class TracingPointPluginBuilder {
        private String               name;
        private String               className;
        private String               methodName;
        private Integer              componentId;
        private String[]             args;
        public String handlerClassName;
        private InterceptPointType interceptPointType;

        private static TracingPointPluginBuilder parse(Node node) {
            TracingPointPluginBuilder pluginBuilder = new TracingPointPluginBuilder();
            // INTEGER_CONVERTER throws NumberFormatException on non-numeric text, which aborts
            // this tracing point.
            pluginBuilder.componentId = XmlUtils.getAttribute("componentId", node, INTEGER_CONVERTER);
            pluginBuilder.name = XmlUtils.getAttribute("name", node);
            pluginBuilder.className = XmlUtils.getAttribute("class", node);
            pluginBuilder.methodName = XmlUtils.getAttribute("method", node);
            pluginBuilder.handlerClassName = XmlUtils.getAttribute("handler", node);
            pluginBuilder.args = XmlUtils.getAttributeOrDefault("argument", node, ARGUMENT_CONVERTER, null);
            // A missing type attribute falls back to INSTANCE_METHOD. An unknown one makes the
            // converter throw.
            pluginBuilder.interceptPointType = XmlUtils.getAttributeOrDefault("type", node,
                    INTERCEPT_POINT_TYPE_CONVERTER, InterceptPointType.INSTANCE_METHOD);
            return pluginBuilder;
        }

        public ElementMatcher<TypeDescription> getClassMatcher() {
            // Matches a type by its exact fully qualified name, so the class attribute must hold
            // that full name.
            return ElementMatchers.named(className);
        }

        public ElementMatcher<MethodDescription> getMethodMatcher() {
            // Without arguments the name alone matches, so every overload qualifies. Each listed
            // argument adds a check on the parameter at that index. For method foo with argument
            // "java.lang.String;int", this yields named(foo) and takesArgument(0,
            // named(java.lang.String)) and takesArgument(1, named(int)). Parameters beyond the
            // listed ones are not checked, so longer overloads with the same leading types also
            // match.
            ElementMatcher.Junction<MethodDescription> matcher = ElementMatchers.named(methodName);
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    String arg = args[i];
                    matcher = matcher.and(ElementMatchers.takesArgument(i, ElementMatchers.named(arg)));
                }
            }

            return matcher;
        }

        CustomPlugin build() {
            // componentId is an Integer unboxed to int here, so a null value throws
            // NullPointerException, which initInterceptors logs for this entry.
            return new CustomPlugin(name, getClassMatcher(), getMethodMatcher(), interceptPointType, 
                    handlerClassName, componentId);
        }

    }

    private static final Converter<String, Integer> INTEGER_CONVERTER = new Converter<String, Integer>() {
        @Override
        public Integer convert(String target) {
            return Integer.parseInt(target);
        }
    };

    private static final Converter<String, String[]> ARGUMENT_CONVERTER = new Converter<String, String[]>() {
        @Override
        public String[] convert(String target) {
            // Splits on semicolons and drops the whitespace around each one: "java.lang.String ;
            // int" becomes [java.lang.String, int].
            return target.split("\\s*;\\s*");
        }
    };

    private static final Converter<String, InterceptPointType> INTERCEPT_POINT_TYPE_CONVERTER = new Converter<String, InterceptPointType>() {
        @Override
        public InterceptPointType convert(String target) {
            // Keys are compared with equals, so matching is exact and case-sensitive.
            for (InterceptPointType interceptPointType : InterceptPointType.values()) {
                if (interceptPointType.key().equals(target)) {
                    return interceptPointType;
                }
            }
            // The message lists every supported key in enum order between brackets, so a bad type
            // attribute shows the valid choices.
            StringBuilder sb = new StringBuilder("unsupported InterceptPointType").append('\'').append(target)
                    .append("'. ").append("only support [ ");


            InterceptPointType[] pointTypes = InterceptPointType.values();
            for (int i = 0; i < pointTypes.length; i++) {
                if(i != 0){
                    sb.append(", ");
                }
                
                sb.append(pointTypes[i].key());
            }

            sb.append(" ]");

            throw new IllegalArgumentException(sb.toString());
        }
    };
}
