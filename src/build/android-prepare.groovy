// Run by gmavenplus-plugin in the initialize phase (see pom.xml). Three build steps that Maven has no plugin for:
// 1. Unpack each resolved AAR to ${project.build.directory}/aars/<group>-<artifact>-<version>/ and put its classes.jar
//    in the artifact's place, so that kapt, kotlinc, javac and surefire all see the AAR classes.
// 2. Remap kotlin-parcelize-compiler (built for the shaded embeddable compiler) to the unshaded compiler that
//    kotlin-maven-plugin runs; kotlinc loads the result with -Xplugin.
// 3. Make R (app package, the extra packages, each AAR package with resources) and resources.ap_ with Debian's aapt,
//    and write com/android/tools/test_config.properties so that Robolectric loads the app's manifest, resources and assets.
import java.util.zip.ZipFile
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

def props = project.properties
def buildDir = new File(project.build.directory)
def base = project.basedir

// 1. AARs
def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.addedToClasspath = true
aarHandler.extension = 'jar'
aarHandler.language = 'java'
def aarRes = []
def packages = new LinkedHashSet(props['r.extraPackages'].split(':').findAll { it })
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(buildDir, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (a.file.name.endsWith('.aar') && (!stamp.exists() || stamp.lastModified() < a.file.lastModified())) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        // AAR resources use aapt2 syntax; Debian's aapt wants <item type="id"> and knows no android:lStar.
        def res = new File(dir, 'res')
        if (res.isDirectory()) {
            res.eachFileRecurse { f ->
                if (!f.name.endsWith('.xml')) return
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/\s+android:lStar="[^"]*"/, '').replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                if (f.parentFile.name.startsWith('values')) {
                    fixed = fixed.replaceAll(/<id\s+name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                }
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
        stamp.text = ''
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // an AAR without code: an empty jar keeps the classpath valid
        new JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = aarHandler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        aarRes << res
        def manifest = new File(dir, 'AndroidManifest.xml')
        def m = manifest.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

// 2. parcelize compiler plugin
def parcelize = pluginArtifacts.find { it.artifactId == 'kotlin-parcelize-compiler' }.file
def remapped = new File(props['parcelize.jar'])
if (!remapped.exists() || remapped.lastModified() < parcelize.lastModified()) {
    remapped.parentFile.mkdirs()
    def shaded = 'org/jetbrains/kotlin/com/intellij/'
    def remapper = new Remapper() {
        @Override
        String map(String name) { name.startsWith(shaded) ? name.substring('org/jetbrains/kotlin/'.length()) : name }
    }
    new JarFile(parcelize).withCloseable { jar ->
        new JarOutputStream(new FileOutputStream(remapped)).withCloseable { out ->
            jar.entries().each { e ->
                if (e.directory) return
                byte[] bytes = jar.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def writer = new ClassWriter(0)
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
                    bytes = writer.toByteArray()
                }
                out.putNextEntry(new ZipEntry(e.name))
                out.write(bytes)
                out.closeEntry()
            }
        }
    }
}

// 3. R and resources.ap_
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def rDir = new File(props['r.dir'])
def apk = new File(buildDir, 'resources.ap_')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
aarRes.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-I', props['framework.res'], '-J', rDir.path, '--extra-packages', packages.join(':'), '-F', apk.path]
log.info("aapt: R for ${props['app.package']}:${packages.join(':')}")
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed (${proc.exitValue()}):\n${cmd.join(' ')}\n${out}${err}")
}

def config = new File(project.build.outputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${props['app.package']}
"""
