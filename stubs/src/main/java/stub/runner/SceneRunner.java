// Part of the host stand-in used for runs and tests (not the host's code): does the host's part.
package stub.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * Runs scenes as the host would: finds the DAG class of a scene, builds it, and runs its nodes on
 * each request, every node after its predecessors, one request after the other (they share the
 * cache).
 *
 * <p>Usage: {@code SceneRunner SCENE REQUEST_JSON [REQUEST_JSON ...]}. SCENE is a scene name of
 * {@code @TaiChiTargetScene}, or the simple name of a DAG class (for DAGs without the annotation).
 * Each result is printed as one JSON line: {"data":[...]} plus "debug" when the request asks for
 * it, or {"error":message} when a node throws.
 */
public final class SceneRunner {
    private static final String DAG_PACKAGE = "com.brivazo.global.algo.taichi.assemeble.dag";

    private SceneRunner() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: SceneRunner SCENE REQUEST_JSON [REQUEST_JSON ...]");
            System.exit(2);
        }
        for (int i = 1; i < args.length; i++) {
            Map<String, Object> out = new LinkedHashMap<>();
            try {
                TaichiResult result = run(args[0], args[i]);
                out.put("data", result.getData());
                if (result.getDebug() != null) {
                    out.put("debug", result.getDebug());
                }
            } catch (Exception e) {
                out.put("error", String.valueOf(e.getMessage()));
            }
            System.out.println(JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue));
        }
        System.exit(0);
    }

    /**
     * Runs one request on the scene's DAG and returns its result; the first node that throws ends
     * the request with that exception.
     */
    public static TaichiResult run(String scene, String requestJson) throws Exception {
        AbstractDag dag = findDag(scene).getDeclaredConstructor().newInstance();
        DefaultDagBuilder<TaichiContext, TaichiResult> builder = new DefaultDagBuilder<>();
        dag.doBuild(new DagContext<>(), builder);
        TaichiContext context = new TaichiContext(new TaichiParam(scene, JSONObject.parseObject(requestJson)));

        List<NormalDagNode<TaichiContext, TaichiResult>> waiting = new ArrayList<>(dag.getNodes());
        List<NormalDagNode<TaichiContext, TaichiResult>> done = new ArrayList<>();
        while (!waiting.isEmpty()) {
            NormalDagNode<TaichiContext, TaichiResult> next = waiting.stream()
                .filter(node -> done.containsAll(builder.getPredecessors(node)))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("the DAG of " + scene + " has a cycle"));
            next.getOperator().execute(context);
            waiting.remove(next);
            done.add(next);
        }
        return context.getTaichiResult();
    }

    /**
     * The DAG class whose annotation names the scene, else the one with that simple name.
     */
    static Class<? extends AbstractDag> findDag(String scene) {
        Class<? extends AbstractDag> byName = null;
        for (Class<? extends AbstractDag> dag : dagClasses()) {
            TaiChiTargetScene target = dag.getAnnotation(TaiChiTargetScene.class);
            if (target != null && target.scene().equals(scene)) {
                return dag;
            }
            if (dag.getSimpleName().equals(scene)) {
                byName = dag;
            }
        }
        if (byName == null) {
            throw new IllegalArgumentException("no DAG for scene " + scene);
        }
        return byName;
    }

    private static List<Class<? extends AbstractDag>> dagClasses() {
        List<String> names = new ArrayList<>();
        String path = DAG_PACKAGE.replace('.', '/');
        try {
            Enumeration<URL> roots = SceneRunner.class.getClassLoader().getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith(path + "/") && entry.indexOf('/', path.length() + 1) < 0) {
                            names.add(entry.substring(path.length() + 1));
                        }
                    }
                } else {
                    String[] files = new File(root.toURI()).list();
                    names.addAll(files == null ? List.of() : List.of(files));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<Class<? extends AbstractDag>> dags = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$")) {
                try {
                    Class<?> type = Class.forName(DAG_PACKAGE + "." + name.substring(0, name.length() - 6));
                    if (AbstractDag.class.isAssignableFrom(type)) {
                        dags.add(type.asSubclass(AbstractDag.class));
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return dags;
    }
}
