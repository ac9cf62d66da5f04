/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, handing the MIB work on to jsmiparser.
 */
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.phase.file.FileParserPhase;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiOptions;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads MIB source files through jsmiparser and looks up nodes by number or name. Each loaded
 * file keeps its own OID tree, built from the file and the modules it imports.
 */
public class MibOperations {

    /** The OID tree of one loaded file and the files of the modules it imports. */
    private static class Tree {
        final Map<String, MibNode> byNumber = new HashMap<>();
        final Map<String, List<MibNode>> byName = new HashMap<>();
    }

    /** Loaded files by file name, in load order. */
    private final Map<String, Tree> loaded = new LinkedHashMap<>();

    /** Kept for callers; only MIB source files are read. */
    public void setLoadFromCompiledMibs(boolean compiled) {
    }

    /**
     * Parses the MIB file at path. Imported modules are read from files in the same folder named
     * after the module, with or without an extension.
     */
    public void loadMibModules(String path) throws MibException {
        File file = new File(path).getAbsoluteFile();
        List<URL> urls = withImports(file);
        Problems problems = new Problems();
        SmiDefaultParser parser = new SmiDefaultParser(problems);
        parser.getFileParserPhase().setInputUrls(urls);
        SmiMib mib;
        try {
            mib = parser.parse();
        } catch (RuntimeException e) {
            throw new MibException(path + " does not parse: " + e, e);
        }
        problems.check(path);
        // jsmiparser's own itu and iso are not among their nodes' values.
        Map<SmiOidNode, String> builtIn = new HashMap<>();
        for (SmiSymbol symbol : mib.getInternalModule().getSymbols())
            if (symbol instanceof SmiOidValue)
                builtIn.put(((SmiOidValue) symbol).getNode(), symbol.getId());
        Tree tree = new Tree();
        for (SmiOidNode top : mib.getRootNode().getChildren())
            add(tree, builtIn, null, top);
        loaded.put(file.getName(), tree);
    }

    /** Forgets the file loaded under this file name. */
    public void unloadMibModule(String name) {
        loaded.remove(name);
    }

    public void unloadAllMibModules() {
        loaded.clear();
    }

    /**
     * The node for an exact numeric OID, a name, or a dotted path of names ending at the node
     * (starting at the root when it has a leading dot); null for anything else.
     */
    public MibNode getMibNode(String oid) {
        if (oid == null)
            return null;
        boolean fromRoot = oid.startsWith(".");
        String text = fromRoot ? oid.substring(1) : oid;
        if (text.isEmpty())
            return null;
        boolean numeric = text.matches("[0-9.]+");
        String[] parts = text.split("\\.", -1);
        for (Tree tree : loaded.values()) {
            if (numeric) {
                if (tree.byNumber.containsKey("." + text))
                    return tree.byNumber.get("." + text);
                continue;
            }
            for (MibNode node : tree.byName.getOrDefault(parts[parts.length - 1], Collections.emptyList())) {
                MibNode n = node;
                int i = parts.length - 1;
                while (i >= 0 && n != null && parts[i].equals(n.name())) {
                    n = n.getParent();
                    i--;
                }
                if (i < 0 && (!fromRoot || n == null))
                    return node;
            }
        }
        return null;
    }

    /** The deepest known node whose OID begins the given one; null when none does. */
    public MibNode getNearestNode(SnmpOID oid) {
        int[] subIds = oid == null ? null : oid.toValue();
        if (subIds == null)
            return null;
        MibNode nearest = null;
        int depth = 0;
        for (Tree tree : loaded.values()) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < subIds.length; i++) {
                MibNode node = tree.byNumber.get(key.append('.').append(subIds[i] & 0xFFFFFFFFL).toString());
                if (node == null)
                    break;
                if (i + 1 > depth) {
                    nearest = node;
                    depth = i + 1;
                }
            }
        }
        return nearest;
    }

    /** The binding's tag string, with an OID value shown by its names. */
    public String toTagString(SnmpVarBind binding) {
        String tag = binding.toTagString();
        if (binding.getVariable() == null || !"OID".equals(binding.getVariable().getTypeString()))
            return tag;
        SnmpOID value = new SnmpOID(binding.getVariable().toString());
        MibNode node = getNearestNode(value);
        int colon = tag.indexOf(": ");
        if (node == null || colon < 0)
            return tag;
        int[] subIds = value.toValue();
        StringBuilder names = new StringBuilder(node.getOIDString());
        for (int i = node.getNumberedOIDString().split("\\.").length - 1; i < subIds.length; i++)
            names.append('.').append(subIds[i]);
        return tag.substring(0, colon + 2) + names;
    }

    private static void add(Tree tree, Map<SmiOidNode, String> builtIn, MibNode parent, SmiOidNode smiNode) {
        List<SmiOidValue> values = smiNode.getValues();
        String label = values.isEmpty() ? builtIn.get(smiNode) : values.get(0).getId();
        MibNode node = new MibNode(parent, label, smiNode.getValue());
        tree.byNumber.put(node.getNumberedOIDString(), node);
        if (node.getLabel() != null)
            tree.byName.computeIfAbsent(node.getLabel(), k -> new ArrayList<>()).add(node);
        for (SmiOidNode child : smiNode.getChildren())
            add(tree, builtIn, node, child);
    }

    /** The file and, following its imports, the files of the modules it needs. */
    private static List<URL> withImports(File file) throws MibException {
        List<URL> urls = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<File> todo = new ArrayDeque<>();
        todo.add(file);
        while (!todo.isEmpty()) {
            File f = todo.poll();
            if (!f.isFile())
                throw new MibException("MIB file not found: " + f);
            URL url;
            try {
                url = f.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new MibException("MIB file not readable: " + f, e);
            }
            urls.add(url);
            SmiMib mib = new SmiMib(new SmiOptions(), null);
            Problems problems = new Problems();
            new FileParserPhase(problems).parse(mib, url, f.getPath());
            problems.check(f.getPath());
            for (SmiModule module : mib.getModules())
                seen.add(module.getId());
            for (SmiModule module : mib.getModules())
                for (SmiImports imports : module.getImports())
                    if (seen.add(imports.getModuleToken().getId()))
                        todo.add(moduleFile(file.getParentFile(), imports.getModuleToken().getId()));
        }
        return urls;
    }

    /** The file named after the module, with or without an extension. */
    private static File moduleFile(File folder, String module) throws MibException {
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (name.equals(module) || (dot > 0 && name.substring(0, dot).equals(module)))
                return f;
        }
        throw new MibException("no file for MIB module " + module + " in " + folder);
    }

    /** Collects jsmiparser's errors instead of printing them. */
    private static class Problems extends AbstractProblemEventHandler {
        private final List<String> errors = new ArrayList<>();

        @Override
        public void handle(ProblemEvent event) {
            super.handle(event);
            if (event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0)
                errors.add((event.getLocation() == null ? "" : event.getLocation() + ": ") + event.getLocalizedMessage());
        }

        void check(String path) throws MibException {
            if (!errors.isEmpty())
                throw new MibException(path + " does not parse: " + String.join("; ", errors));
        }
    }
}
