/*
 * Stand-in : la lecture d'une archive APK par le gestionnaire de paquets du système. Celle de
 * Robolectric ne lit pas la signature d'un APK (IllegalAccessError sur une signature v2, rien sur
 * une v1) et garde sa lecture par chemin, si bien qu'une seconde archive au même chemin rendrait la
 * première. Cette ombre lit le paquet et la version par la lecture du système, sans drapeau de
 * certificat, sur une copie neuve du fichier ; quand GET_SIGNING_CERTIFICATES est demandé, elle
 * vérifie la signature v1 (JAR) avec le JarFile du JDK et met le certificat du signataire dans
 * signingInfo. Un fichier qui n'est pas un APK lisible et signé rend null, comme sur un appareil.
 */
package fr.jalraro.appareil;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivesFactice extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String chemin, int drapeaux) {
        File copie = null;
        try {
            copie = File.createTempFile("archive", ".apk");
            Files.copy(Paths.get(chemin), copie.toPath(), StandardCopyOption.REPLACE_EXISTING);
            int certificats = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
            PackageInfo archive = super.getPackageArchiveInfo(copie.getPath(), drapeaux & ~certificats);
            if (archive == null || (drapeaux & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return archive;
            Signature signataire = signataire(copie);
            if (signataire == null) return null;
            archive.signingInfo = new SigningInfo();
            shadowOf(archive.signingInfo).setSignatures(new Signature[] {signataire});
            return archive;
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            return null;
        } finally {
            if (copie != null) copie.delete();
        }
    }

    /** Le certificat qui signe (v1) chaque entrée de l'archive ; null si l'une n'est pas signée ou l'est d'un autre. */
    private static Signature signataire(File archive) throws IOException, GeneralSecurityException {
        Certificate certificat = null;
        try (JarFile jar = new JarFile(archive, true)) {
            for (JarEntry entree : Collections.list(jar.entries())) {
                if (entree.isDirectory() || entree.getName().startsWith("META-INF/")) continue;
                // Le JarFile ne vérifie une entrée, et n'en donne les certificats, qu'une fois lue en entier.
                try (InputStream flux = jar.getInputStream(entree)) {
                    flux.transferTo(OutputStream.nullOutputStream());
                }
                Certificate[] siens = entree.getCertificates();
                if (siens == null || (certificat != null && !certificat.equals(siens[0]))) return null;
                certificat = siens[0];
            }
        }
        return certificat == null ? null : new Signature(certificat.getEncoded());
    }
}
