/*
 * Holds fixed Spanish interface texts as composable lambdas in one object, so screens reuse the
 * same lambda instance for a slot instead of creating a new one on every recomposition. Each
 * field's receiver type decides where it fits: RowScope lambdas go into button content,
 * LazyItemScope lambdas into lazy list items, and receiverless ones into label, hint or dialog
 * slots. The object holds no mutable state. Only the lambdas that call isWebEdition() read
 * anything from outside, and they do so when they compose.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    /**
     * Receiverless, so it fits a text field's label slot. The next field supplies the matching
     * hint, which shows the expected shape of a code.
     */
    val licenseCodeLabel: @Composable () -> Unit = @Composable { Text("Código de licencia") }
    val licenseCodeHint: @Composable () -> Unit = @Composable { Text("RTVE-XXXX-XXXX-XXXX") }
    val reactivateButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Reactivar en este móvil") }
    val lostCodeButtonText: @Composable RowScope.() -> Unit = @Composable { Text("¿Has perdido tu código?") }
    /**
     * Same wording as readFreeTopicStoreButtonText, but it is a separate field, so editing one
     * leaves the other screen's button unchanged.
     */
    val readFreeTopicButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Leer el tema gratuito") }
    /**
     * The bodySmall style is read from MaterialTheme while composing, so it follows whatever theme
     * encloses the list.
     */
    val oneTimePurchaseInfo: @Composable LazyItemScope.() -> Unit = @Composable { Text("Compra única, sin suscripción ni anuncios. El pago se hace en tienda.example; la app solo necesita conexión para activar la licencia y después funciona sin conexión. Una licencia del pack desbloquea todas sus especialidades. Si cambias de móvil o reinstalas, usa «Reactivar en este móvil».", style = MaterialTheme.typography.bodySmall) }
    /**
     * Notice and betaNotice are used where licence activation or purchase verification isn't set
     * up, and they point the user to the demo instead.
     */
    val noBillingNotice: @Composable LazyItemScope.() -> Unit = @Composable { Notice("Esta compilación no tiene configurada la activación de licencias. Puedes estudiar la demo.") }
    /**
     * The texts from here through betaNotice describe buying through Google Play. The texts above
     * describe activating with a licence code.
     */
    val restorePurchasesButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Restaurar compras de Google Play") }
    val readFreeTopicStoreButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Leer el tema gratuito") }
    val oneTimePurchaseStoreInfo: @Composable LazyItemScope.() -> Unit = @Composable { Text("Compra única, sin suscripción ni anuncios. Antes de pagar verás el importe final de Google Play. Tras verificar la compra podrás estudiar offline. Las nuevas convocatorias se añadirán a esta app y mostrarán su propio alcance de acceso.", style = MaterialTheme.typography.bodySmall) }
    val betaNotice: @Composable LazyItemScope.() -> Unit = @Composable { Notice("Esta beta permite la demo. Las compras reales se activarán cuando se complete la configuración de Google Play y del servicio de verificación.") }
    /**
     * isWebEdition() runs each time this lambda composes, not when the object initializes.
     */
    val sourcesHeading: @Composable LazyItemScope.() -> Unit = @Composable { Heading("Fuentes y ajustes", "Versión ${BuildConfig.VERSION_NAME} · ${if (isWebEdition()) "edición web" else "edición Google Play"}") }
    val downloadInBrowserButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Descargar en el navegador") }
    val exportProgressButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Exportar progreso") }
    val importProgressButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Importar progreso") }
    /**
     * The arrow in this label and the other labels ending in ↗ marks buttons that open content
     * outside the app.
     */
    val officialBasesButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Bases oficiales de esta especialidad ↗") }
    val boeDisclaimerText: @Composable LazyItemScope.() -> Unit = @Composable { Text("El consolidado BOE es informativo y no tiene valor jurídico. En la app se elimina navegación y notas de versiones, conservando texto normativo y tablas convertidas a filas de texto. Puede haber diferencias de presentación respecto al original.") }
    val officialPortalButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Portal oficial de la convocatoria ↗") }
    val consultBoeButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Consultar BOE ↗") }
    val offlineInfoText: @Composable LazyItemScope.() -> Unit = @Composable { Text("La lectura y los test de la demo y del contenido desbloqueado funcionan offline. Los enlaces externos necesitan navegador y conexión. La voz necesita un motor y una voz española local; no se seleccionan voces que requieran red. Audio solo en primer plano, con pausa al salir.") }
    val privacyButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Privacidad de Temario y Test RTVE ↗") }
    val helpButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Ayuda y estado del proyecto ↗") }
    val appearanceHeading: @Composable LazyItemScope.() -> Unit = @Composable { Heading("Aspecto") }
    /**
     * Like sourcesHeading, this checks isWebEdition() each time it composes. The middle sentence
     * therefore names licence activation for the web edition and purchase verification otherwise,
     * while the surrounding sentences stay fixed.
     */
    val noAccountText: @Composable LazyItemScope.() -> Unit = @Composable { Text("Sin cuenta ni anuncios. Aplicación independiente, no afiliada a RTVE. ${if (isWebEdition()) "La activación de la licencia necesita conexión" else "Las compras necesitan conexión para verificar acceso"}; no se envían respuestas de estudio. Los ejercicios equilibran los temas según el banco disponible; el Anexo no fija ese reparto.", style = MaterialTheme.typography.bodySmall) }
    val chooseFileButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Elegir archivo") }
    val cancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Cancelar") }
    /**
     * Same words as importProgressButtonText, but without a RowScope receiver, so it can fill a
     * dialog slot that takes a plain composable.
     */
    val importProgressConfirmText: @Composable (() -> Unit) = @Composable { Text("Importar progreso") }
    /**
     * This confirmation text says every specialty's progress is replaced and the licence is kept.
     * Wording changes here should stay in step with what the import that follows it does.
     */
    val replaceProgressConfirmText: @Composable (() -> Unit) = @Composable { Text("Se sustituirá el progreso de estudio de todas las especialidades por el del archivo. Tu licencia no cambia. ¿Continuar?") }
}
