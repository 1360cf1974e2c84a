#!/usr/bin/env bash
# Fait ici ce que Gradle ferait : dépaquette les AAR que Maven a copiés dans target/aar,
# met leurs classes là où javac et surefire les voient, passe les .aidl de stubs/ à aidl, construit
# la table de ressources et les R des bibliothèques avec aapt, et prépare la config de Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
cible=target
capacitor=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$cible/aar-x" "$cible/generated-sources/aidl" "$cible/generated-sources/r" "$cible/assets"
mkdir -p "$cible/classes" "$cible/test-classes/com/android/tools" "$cible/generated-sources/aidl" "$cible/generated-sources/r"
for aar in "$cible"/aar/*/*.aar; do
    dossier="$cible/aar-x/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)"
    mkdir -p "$dossier"
    unzip -qo "$aar" -d "$dossier"
done
# Les classes des AAR de l'appli vont avec les siennes, celles des AAR de test avec les tests.
for portee in main:classes test:test-classes; do
    for jar in "$cible/aar-x/${portee%%:*}"/*/classes.jar "$cible/aar-x/${portee%%:*}"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$cible/${portee#*:}"
    done
done
# aapt v1 ne lit ni <id name="x"/> ni l'attribut android:lStar (inconnu de l'API 29).
find "$cible/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' {} +

find stubs/aidl -name '*.aidl' -exec aidl -Istubs/aidl -o"$cible/generated-sources/aidl" {} \;

# Les ressources brutes de l'appli (la page, le script du pont) vont dans le paquet, comme dans l'APK.
mkdir -p "$cible/assets"
cp -r src/main/assets/. "$cible/assets/"
cp "$capacitor/assets/native-bridge.js" "$cible/assets/"

ressources=() paquets=(com.getcapacitor.android)
for dossier in "$cible"/aar-x/*/*; do
    [ -d "$dossier/res" ] && ressources+=(-S "$dossier/res")
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${ressources[@]}" -A "$cible/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$cible/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${paquets[@]}" | sort -u | paste -sd:)" -F "$cible/ressources.apk"
# Le R de l'appli est celui du dépôt, dont public.xml fixe les identifiants.
rm "$cible/generated-sources/r/fr/jalraro/app/R.java"

cat > "$cible/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$cible/ressources.apk
android_custom_package=fr.jalraro.app
FIN
