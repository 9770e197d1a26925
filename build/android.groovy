// Android build step for Maven (no Gradle, no Android SDK here):
// 1. resolves the closure of the declared libraries with the highest version of each winning, as
//    Gradle does, through Maven's own resolver (the androidx POMs pin exact ranges that Maven's
//    nearest-wins rejects, and name AARs without their type);
// 2. puts each AAR's classes.jar (and libs/*.jar) on the compile and test class paths;
// 3. makes R for the app and every library with resources with Debian's aapt, the resources .ap_
//    and the merged manifest, and tells Robolectric where they are.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.setDependencyGraphTransformer(null) // keep every version; picked below
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def work = new File(target, "android")
work.mkdirs()

def managed = project.dependencyManagement?.dependencies?.collectEntries { ["${it.groupId}:${it.artifactId}", it.version] } ?: [:]
def toAether = { d -> new Dependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: "", d.type == "aar" ? "aar" : "jar", d.version), d.scope) }

// GA -> [version, scope]
def chosen = [:]
def collect = { List roots, String scope, List managedDeps ->
    def request = new CollectRequest(roots, managedDeps, repos)
    def root = system.collectDependencies(repoSession, request).root
    def seen = new HashSet()
    def walk
    walk = { node ->
        def a = node.artifact
        if (a != null) {
            def ga = "${a.groupId}:${a.artifactId}"
            def key = "${ga}:${a.version}"
            if (!seen.add(key)) return
            def v = managed[ga] ?: a.version
            def old = chosen[ga]
            if (old == null || new ComparableVersion(v) > new ComparableVersion(old[0])) {
                chosen[ga] = [v, old?.getAt(1) == "compile" ? "compile" : scope]
            } else if (scope == "compile") {
                old[1] = "compile"
            }
        }
        node.children.each { walk(it) }
    }
    walk(root)
}
def exists = { String ga, String v ->
    def (g, a) = ga.split(":")
    ["aar", "jar", "pom"].any { ext ->
        try { system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, "", ext, v), repos, null)); true } catch (Exception ignored) { false }
    }
}
def deps = project.dependencies
def pins = [] // the versions picked so far, applied to the whole graph in the next pass
for (pass in 0..3) {
    def before = chosen.collectEntries { k, v -> [k, v[0]] }
    chosen.clear()
    collect(deps.findAll { it.scope in [null, "compile"] }.collect(toAether), "compile", pins)
    collect(deps.findAll { it.scope == "test" }.collect(toAether), "test", pins)
    // Kotlin-multiplatform roots follow their -android/-jvm artifact, and the androidx families
    // that Gradle keeps aligned through their module metadata move to the family's newest version.
    chosen.each { ga, vs ->
        def m = ga =~ /^(.*)-(android|jvm)$/
        if (m.find() && chosen[m.group(1)] != null && new ComparableVersion(vs[0]) > new ComparableVersion(chosen[m.group(1)][0])) {
            chosen[m.group(1)][0] = vs[0]
        }
    }
    def families = chosen.keySet().findAll { it ==~ /androidx\.(lifecycle|collection|room|sqlite|savedstate|activity|compose\.[a-z0-9]+):.*/ }.groupBy { it.split(":")[0] }
    families.each { g, gas ->
        def top = gas.collect { chosen[it][0] }.max { new ComparableVersion(it) }
        gas.each { ga -> if (chosen[ga][0] != top && exists(ga, top)) chosen[ga][0] = top }
    }
    def after = chosen.collectEntries { k, v -> [k, v[0]] }
    if (after == before) break
    pins = after.collectMany { ga, v -> def (g, a) = ga.split(":"); ["aar", "jar"].collect { new Dependency(new DefaultArtifact(g, a, "", it, v), null) } }
}
deps.findAll { it.scope == "provided" }.each { chosen.remove("${it.groupId}:${it.artifactId}".toString()) }

def resolve = { String ga, String v ->
    def (g, a) = ga.split(":")
    for (ext in ["aar", "jar"]) {
        try {
            return system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, "", ext, v), repos, null)).artifact.file
        } catch (Exception ignored) { }
    }
    return null
}

def artifacts = new LinkedHashSet(project.artifacts.findAll { it.scope == "provided" })
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
def libraries = [] // [package, res dir, manifest text]
chosen.sort().each { ga, vs ->
    def (v, scope) = vs
    def file = resolve(ga, v)
    if (file == null) return
    def (g, a) = ga.split(":")
    def jars = []
    if (file.name.endsWith(".aar")) {
        def dir = new File(work, "aar/${ga.replace(':', '-')}-${v}")
        if (!dir.exists()) {
            dir.mkdirs()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().each { e ->
                    if (e.directory) return
                    def out = new File(dir, e.name)
                    out.parentFile.mkdirs()
                    out.bytes = zip.getInputStream(e).bytes
                }
            }
        }
        new File(dir, "classes.jar").with { if (it.exists()) jars << it }
        new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.each { jars << it }
        def manifest = new File(dir, "AndroidManifest.xml")
        def res = new File(dir, "res")
        if (manifest.exists()) {
            def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
            libraries << [pkg, res.exists() && res.list().length > 0 ? res : null, manifest.text, scope]
        }
    } else {
        jars << file
    }
    jars.eachWithIndex { jar, i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, i == 0 ? a : "${a}-lib${i}", v, scope, "jar", null, jarHandler)
        art.file = jar
        artifacts << art
    }
}
project.setResolvedArtifacts(artifacts)
project.artifacts = artifacts

// Pick a JVM for the tests: Robolectric on SDK 35 needs Java 21 or newer.
def testJava = new File("/usr/lib/jvm").listFiles()?.findAll { (it.name =~ /(\d+)/).find() && (it.name =~ /(\d+)/)[0][1].toInteger() >= 21 && new File(it, "bin/java").exists() }?.sort()?.last()
project.properties["test.java"] = testJava ? new File(testJava, "bin/java").path : "${System.getProperty('java.home')}/bin/java"

// Resources: Debian's aapt (Android 10) reads <item type="id"> but not <id>, and cannot link
// android:lStar (API 31), which only androidx.core's ColorStateListItem uses.
def copyRes = { File from, File to ->
    from.eachFileRecurse { f ->
        if (f.directory) return
        def out = new File(to, from.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
            out.text = f.getText("UTF-8")
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                .replaceAll(/\s*<item name="android:lStar">[^<]*<\/item>/, '')
        } else {
            out.bytes = f.bytes
        }
    }
}
def resRoot = new File(work, "res")
resRoot.deleteDir()
def resDirs = []
def appRes = new File(project.basedir, "src/main/res")
if (appRes.exists()) { def d = new File(resRoot, "app"); copyRes(appRes, d); resDirs << d }
libraries.eachWithIndex { lib, i ->
    if (lib[1] != null) { def d = new File(resRoot, "lib${i}"); copyRes(lib[1], d); resDirs << d }
}

// Merged manifest: the app's, with the activities that libraries declare.
def appManifest = new File(project.basedir, "src/main/AndroidManifest.xml").text
def activities = libraries.collect { lib -> (lib[2] =~ /(?s)<activity\b[^>]*?(?:\/>|[^\/]>.*?<\/activity>)/).collect { it } }.flatten()
    .collect { it.replace('${applicationId}', "com.zenritor.yolofit") }
// stubs/AndroidManifest.xml holds what the stand-ins declare inside <application>.
def stubsManifest = new File(project.basedir, "stubs/AndroidManifest.xml")
if (stubsManifest.exists()) activities << (stubsManifest.text =~ /(?s)<application>(.*)<\/application>/)[0][1]
def merged = appManifest.replaceFirst(/(?s)(<application\b[^>]*?)\/>/, '$1></application>')
    .replace("</application>", activities.join("\n") + "\n</application>")
def mergedFile = new File(work, "AndroidManifest.xml")
mergedFile.text = merged

def gen = new File(target, "generated-sources/r")
gen.deleteDir(); gen.mkdirs()
def apk = new File(work, "resources.ap_")
def packages = libraries.collect { it[0] }.unique().findAll { it != "com.zenritor.yolofit" }
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", mergedFile.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-J", gen.path, "-F", apk.path, "--extra-packages", packages.join(":")]
resDirs.each { cmd += ["-S", it.path] }
def assets = new File(project.basedir, "src/main/assets")
if (assets.exists()) cmd += ["-A", assets.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)

def config = new File(target, "generated-test-resources/robolectric/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${mergedFile.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.zenritor.yolofit\n"
def testRes = new org.apache.maven.model.Resource()
testRes.directory = new File(target, "generated-test-resources/robolectric").path
project.addTestResource(testRes)
