// Build step run by gmavenplus in generate-sources:
// 1. unpacks every AAR dependency into target/aar/<group>/<artifact>/ and puts its classes.jar
//    on the class paths in place of the AAR;
// 2. compiles src/main/res with the AARs' res/ folders through Debian's aapt into
//    target/resources.ap_, writing R.java for the library packages (the app's own R.java and
//    androidx.recyclerview's are committed under src/main/java);
// 3. writes com/android/tools/test_config.properties for Robolectric.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']
def appPackage = 'com.tormenix.sirri'
def committedPackages = [appPackage, 'androidx.recyclerview']

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// aapt v1 rejects a few constructs that newer AAPT2-built libraries hold in their values.
def fixValues = { File resDir ->
    resDir.eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                     .replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            if (n != t) f.setText(n, 'UTF-8')
        }
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def extraPackages = []
def referencedIds = new TreeSet<String>()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) fixValues(res)
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // An AAR with no code still needs a jar for the class path.
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res.path
        def pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
        if (!(pkg in committedPackages) && !(pkg in extraPackages)) extraPackages << pkg
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /"@id\/([A-Za-z0-9_]+)"/).each { referencedIds << it[1] }
        }
    }
}

// Ids that a library refers to before it declares them ("@id/x" ahead of "@+id/x").
def pins = new File(target, 'aapt-pins/values')
pins.mkdirs()
new File(pins, 'ids.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        referencedIds.collect { "    <item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n', 'UTF-8')

def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', frameworkRes, '-F', apk.path, '-J', gen.path,
           '--extra-packages', extraPackages.join(':'),
           '-S', new File(target, 'aapt-pins').path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd << '-S'; cmd << it }
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n$out\n$err")
// The committed R.java keeps the app's ids.
new File(gen, appPackage.replace('.', '/') + '/R.java').delete()

def cfgDir = new File(target, 'robolectric-config/com/android/tools')
cfgDir.mkdirs()
new File(cfgDir, 'test_config.properties').text = """\
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_custom_package=$appPackage
"""
