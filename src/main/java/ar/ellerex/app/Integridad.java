package ar.ellerex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Candado anti-redistribución de Ellerex.
 *
 * Compara la huella SHA-256 de las firmas del paquete con las firmas oficiales.
 * Si la app fue re-firmada con otra clave, la huella NO coincide y firmaValida devuelve false.
 */
public final class Integridad {

    // Huella(s) SHA-256 (hex. mayúsculas, ":" separados) de la(s) firma(s) OFICIAL(es) de Ellerex.
    private static final String[] HUELLAS_OFICIALES = {
        "16:82:8E:3D:D8:F1:8D:CE:9F:8B:07:31:3D:0D:DC:45:EE:B2:EE:C7:8D:0F:CD:D1:3D:55:66:CE:F7:AC:92:94",
        "EA:DF:43:65:4F:D6:74:77:C0:34:D5:EF:9A:FC:9A:DB:70:84:95:53:12:49:22:BE:6F:6F:FA:52:D9:C7:8C:D5"
    };

    /**
     * Static helpers only; never instantiated.
     */
    private Integridad() {}

    /**
     * true si alguna firma de la app coincide con una huella oficial, o si la verificación
     * falla con un error. false si ninguna firma coincide.
     */
    public static boolean firmaValida(Context ctx) {
        try {
            Signature[] firmas = firmas(ctx);
            for (Signature firma : firmas) {
                String huella = sha256(firma.toByteArray());
                for (String oficial : HUELLAS_OFICIALES) {
                    // Official fingerprints are kept uppercase with colons, while sha256 returns
                    // bare lowercase hex, so they are normalized before comparing.
                    if (huella.equals(oficial.replace(":", "").toLowerCase())) return true;
                }
            }
            return false;   // ninguna firma es la oficial -> copia re-firmada por tercero
        } catch (Exception e) {
            // Any failure, such as a missing package, a missing SHA-256 provider or a null
            // signature array, counts as valid.
            return true;    // ante cualquier duda técnica, no frenamos al usuario legítimo
        }
    }

    private static Signature[] firmas(Context ctx) throws PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            // An empty array makes the loop find nothing, so the check returns false rather than
            // true.
            if (signingInfo == null) return new Signature[0];
            // hasMultipleSigners -> usar la firma del APK; si no, la historia de certificados.
            return signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        } else {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            // Below API 28 there is no signingInfo, so the older GET_SIGNATURES field is read
            // instead.
            return info.signatures;
        }
    }

    private static String sha256(byte[] datos) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(datos);
        StringBuilder sb = new StringBuilder(h.length * 2);
        for (byte b : h) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0xAB gives "ab". The
            // 0xf mask drops sign extension from negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
