/*
 * Translates the app's Spanish interface strings into English using a fixed lookup table that is
 * filled once, when the class is first initialized. Callers pass the exact Spanish text they would
 * otherwise display and get back either its English equivalent or the same input unchanged. The
 * lookup first tries the whole string, then falls back to the text before the first colon, so a
 * known label followed by a variable detail can still be partly translated. The table is shared
 * static state, and nothing in this class changes it after the static block runs.
 */
package pa.qingdan.voicetest;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and is package-private, so classes in the same package reach
 * translation as English.text(...).
 */
final class English {
  /**
   * Keys are compared with String.equals, so a match needs the same case, accents, punctuation,
   * inner separators and leading or trailing spaces as the caller's text; "Membresía" and
   * "Membresia" are different keys. The map is a plain mutable HashMap that the whole package can
   * reach, and nothing here guards against later puts.
   */
  static final Map<String,String> WORDS=new HashMap<>();
  static {
    // Entries are added in source order by HashMap.put, so if the same Spanish key were ever
    // listed twice, the later English value would silently replace the earlier one. Several
    // different keys share one English value, so the table cannot be read backwards from English
    // to a single Spanish string.
    WORDS.put("Actualizaciones de Boyin","Boyin updates");
    WORDS.put("Abre https://relay.example/ en tu navegador.","Open https://relay.example/ in your browser.");
    WORDS.put("Membresía requerida. Contacta en Quejas y sugerencias","Membership required. Request activation through Feedback.");
    WORDS.put("Membresía","Membership");
    WORDS.put("Membresía inactiva o vencida. Contacta en Quejas y sugerencias para activarla.","Membership inactive or expired. Contact us through Feedback to activate.");
    WORDS.put("Inicia sesión o regístrate para obtener una prueba de 24 horas.","Sign in or register for a 24-hour trial.");
    WORDS.put("Contactar para activar","Contact us to activate");
    WORDS.put("Conexiones","Connections");
    WORDS.put("Ayuda y permisos","Help and permissions");
    WORDS.put("Conexiones y ajustes","Phone connections and settings");
    WORDS.put("Mínimo 8 caracteres","At least 8 characters");
    WORDS.put("Mínimo 8 caracteres; no tiene que ser solo números.","At least 8 characters; digits only are not required.");
    WORDS.put("Mostrar contraseña","Show password");
    WORDS.put("Ocultar contraseña","Hide password");
    WORDS.put("Prueba de 24 horas","24-hour trial");
    WORDS.put("La contraseña debe tener entre 8 y 128 caracteres.","The password must contain 8–128 characters.");
    WORDS.put("Al registrarte recibes 24 horas de prueba. Después, todas las funciones requieren membresía. Solicita la activación en Quejas y sugerencias.","Registration includes a 24-hour trial. After it expires, all app features require membership. Contact us through Feedback to activate.");
    WORDS.put("Actualizaciones","Version updates");
    WORDS.put("Actualizar","Updates");
    WORDS.put("No disponible","Unavailable");
    // Keys that end in ": " match only a whole input equal to them. For "Versión actual: 2.0" the
    // exact lookup fails, and the colon fallback looks up "Versión actual" without the colon. That
    // is not a key, so the string comes back untranslated.
    WORDS.put("Versión actual: ","Current version: ");
    WORDS.put("Comprueba las nuevas versiones aquí.","New versions will appear here.");
    WORDS.put("Actualizar ahora","Update now");
    WORDS.put("Buscar actualizaciones","Check for updates");
    WORDS.put("Buscando actualizaciones…","Checking for updates…");
    WORDS.put("No hay una versión publicada para descargar.","No published version is available to download.");
    WORDS.put("Nueva versión: ","New version: ");
    WORDS.put("Ya tienes la última versión.","You have the latest version.");
    WORDS.put("Tu versión es más reciente que la publicada.","Your version is newer than the published release.");
    WORDS.put("No se pudo comprobar. Conéctate e inténtalo de nuevo.","Could not check for updates. Connect and try again.");
    WORDS.put("No se pudo abrir la descarga. Instala o activa un navegador.","Could not open the download. Enable a browser on your phone.");
    // The middle dot is just part of the key, because text() never splits on it. Each dotted
    // status line therefore needs its own full entry, as the neighbouring status entries have.
    WORDS.put("Lector desconectado · Reconectando","Notification listener disconnected · Reconnecting");
    WORDS.put("Actualización de Boyin pendiente","Boyin update is incomplete; receipt retained");
    // Fragments with a leading space match only when the input is exactly the fragment, spaces
    // included. With a count glued in front, as in "5 cobros", there is no colon to fall back on,
    // so the input is returned unchanged.
    WORDS.put(" cobros"," receipts");
    WORDS.put(" vinculaciones guardadas"," saved connections");
    // The same exact-match rule applies here: the input needs the leading space and the middle dot
    // for this fragment to translate.
    WORDS.put(" · Este teléfono"," · This phone");
    WORDS.put("Abre Añadir otro teléfono para crear o aceptar una invitación.","Open Add another phone to create or accept an invitation.");
    WORDS.put("Abrir las guías","View illustrated guides");
    WORDS.put("Abrir","Open");
    WORDS.put("Guías, actualizaciones y ajustes del teléfono","Guides, version updates and phone settings");
    WORDS.put("Acceso a notificaciones","Notification access");
    WORDS.put("Acceso autorizado · En pausa","Access granted · Paused");
    WORDS.put("Acceso restringido","Restricted settings");
    WORDS.put("Aceptar invitación","Accept invitation");
    WORDS.put("Aceptar y recibir","Accept and receive");
    WORDS.put("Activa también los avisos de este teléfono.","Also enable local announcements on this phone.");
    WORDS.put("Autoriza el acceso a notificaciones para enviar cobros.","Grant notification access to send receipts.");
    // This prefix behaves like the current-version one. "Destinos de envío: 2" is returned as is,
    // because the fallback looks up "Destinos de envío" and finds no such key.
    WORDS.put("Destinos de envío: ","Send targets: ");
    WORDS.put("Fuentes de recepción: ","Receive sources: ");
    WORDS.put("Envío desactivado","Sending off");
    WORDS.put("Envío pendiente · Autoriza las notificaciones","Sending inactive · Grant notification access");
    WORDS.put("Envío pendiente · Reconectando el lector","Sending inactive · Reconnecting notification listener");
    WORDS.put("Envío pendiente · Servicio en segundo plano detenido","Sending inactive · Background service stopped");
    WORDS.put("Envío activo","Sending active");
    WORDS.put("Recepción desactivada","Receiving off");
    WORDS.put("Recepción activada · Sin fuente vinculada","Receiving on · No linked source");
    WORDS.put("Recepción pendiente · Servicio en segundo plano detenido","Receiving inactive · Background service stopped");
    WORDS.put("Recepción activa","Receiving active");
    WORDS.put("Activado","Enabled");
    WORDS.put("Activar","Enable");
    WORDS.put("Actualizar estado","Refresh connection status");
    WORDS.put("Ajustes","Settings");
    WORDS.put("Ajustes de la aplicación","Application settings");
    WORDS.put("Ajustes de segundo plano","Background activity settings");
    WORDS.put("Ajustes de voz del teléfono","Phone speech settings");
    // The trailing space is part of the key, so "Ajustes para" without the space does not match.
    // The same text with a name appended and no colon is not translated at all.
    WORDS.put("Ajustes para ","Settings for ");
    WORDS.put("Aplicación","App settings");
    WORDS.put("Audio ocupado","Audio is being used by another app");
    WORDS.put("Audios borrados","Saved audio cleared");
    WORDS.put("Autorización y diagnóstico","Permissions and troubleshooting");
    WORDS.put("Avisos de cobro","Receipt announcements");
    WORDS.put("Avisos del correo","Email notifications");
    WORDS.put("Ayuda","Help");
    WORDS.put("Ayuda con ajustes restringidos","Restricted settings help");
    WORDS.put("Añadir otro teléfono","Add another phone");
    // This entry also works as a colon-fallback prefix. An input like "Batería: sin datos" that is
    // not itself a key becomes "Battery settings: sin datos", and the Spanish remainder after the
    // colon is kept.
    WORDS.put("Batería","Battery settings");
    // Exact matching runs before the colon fallback, so this full sentence gets its own
    // translation even though its text before the colon, "Batería", is also a key. Any change in
    // wording after the colon would drop it to the shorter prefix translation with the rest left
    // in Spanish.
    WORDS.put("Batería: sin restricciones; evitar suspensión de esta app.","Battery: unrestricted; keep this app out of sleeping-app lists.");
    WORDS.put("Borrar","Delete");
    WORDS.put("Borrar audios guardados","Clear saved audio");
    WORDS.put("Cancelar","Cancel");
    WORDS.put("Cancelar esta invitación","Cancel this invitation");
    WORDS.put("Cancelar invitación","Cancel invitation");
    WORDS.put("Cantonés","Cantonese");
    WORDS.put("Cerrar","Close");
    WORDS.put("Cerrar esta sesión","Sign out this session");
    WORDS.put("Cerrar sesión","Sign out");
    WORDS.put("Expandido","Expanded");
    WORDS.put("Contraído","Collapsed");
    WORDS.put("Cobros de hoy","Today's receipts");
    WORDS.put("Cobros por correo","Email receipts");
    // This receipts prefix follows the same rule as the other keys that end with a colon. Neither
    // "Cobros: 3" nor "Cobros" alone is a key, so that input stays in Spanish.
    WORDS.put("Cobros: ","Receipts: ");
    WORDS.put("Cola de envío llena","Sending queue is full");
    WORDS.put("Cola llena","Announcement queue is full");
    WORDS.put("Compartir","Share");
    WORDS.put("Conectado","Connected");
    WORDS.put("Conectado · Avisos en tiempo real","Connected · Real-time announcements");
    WORDS.put("Conectado · Vinculaciones sincronizadas","Connected · Phone links synced");
    WORDS.put("Conectando…","Connecting…");
    WORDS.put("Confirmar","Confirm");
    WORDS.put("Continuar","Continue");
    WORDS.put("Contraseña","Password");
    WORDS.put("Copiado","Copied");
    WORDS.put("Copiar","Copy");
    WORDS.put("Crear cuenta","Create account");
    WORDS.put("Crear invitación","Create invitation");
    WORDS.put("Cuenta del receptor","Receiving account");
    WORDS.put("Detener la voz","Stop speaking");
    WORDS.put("Detenido","Stopped");
    // Short labels without a colon, like this one, are what the fallback can reach: "Diagnóstico:
    // sin red" becomes "Diagnostics: sin red".
    WORDS.put("Diagnóstico","Diagnostics");
    WORDS.put("Dirección del servidor","Server address");
    WORDS.put("El remitente no tiene membresía activa","The sender does not have an active membership");
    WORDS.put("Elegir bancos del correo","Choose email receipt sources");
    WORDS.put("Elegir motor de voz","Choose speech engine");
    WORDS.put("Elige las apps que envían tus avisos de cobro.","Choose the apps that send your receipt alerts.");
    WORDS.put("En este teléfono","On this phone");
    WORDS.put("En pausa","Waiting for other audio");
    WORDS.put("Enlace inválido","Invalid invitation link");
    WORDS.put("Entre teléfonos","Between phones");
    WORDS.put("Enviado","Sent");
    WORDS.put("Enviar mis avisos a esta cuenta","Send my receipts to this account");
    WORDS.put("Enviar mis cobros","Send my receipts");
    WORDS.put("Error al encolar","Could not queue the receipt");
    WORDS.put("Error al generar voz","Voice generation failed");
    WORDS.put("Error al guardar envío","Could not save the pending receipt");
    WORDS.put("Error de audio","Audio error");
    WORDS.put("Error de lectura","Could not read the notification");
    WORDS.put("Error de reproducción","Audio playback failed");
    WORDS.put("Error de salida de voz","Audio output failed");
    // Worked fallback: "Error de voz: -3" is not a key, and its first colon is at index 12. "Error
    // de voz" is a key, so the result is "Speech error" plus ": -3", which gives "Speech error:
    // -3".
    WORDS.put("Error de voz","Speech error");
    WORDS.put("Error de voz integrada","Built-in voice generation failed");
    WORDS.put("Escuchando los avisos de tus apps","Listening for payment notifications");
    WORDS.put("Escuchar","Play");
    WORDS.put("Escuchar mis cobros","Announce local receipts");
    WORDS.put("Escuchar una muestra","Preview voice");
    WORDS.put("Español","Spanish");
    WORDS.put("Esperando aceptación","Waiting for acceptance");
    WORDS.put("Falta autorizar el acceso a notificaciones","Notification access is required");
    WORDS.put("Falta descargar la voz","The selected external voice has not finished downloading");
    WORDS.put("Falta voz del idioma","The selected engine is missing this language");
    WORDS.put("Faltan datos","Voice data is missing");
    WORDS.put("Fuentes de cobros","Receipt sources");
    WORDS.put("Guardado en tu cuenta. No requiere otra invitación.","Saved to your account. No new invitation is needed.");
    WORDS.put("Guardado sin voz. Revisa el volumen.","Record saved without speech. Check the volume.");
    WORDS.put("Guardar","Save");
    WORDS.put("Guías ilustradas para configurar tu teléfono.","Illustrated guides to set up your phone.");
    // The minus sign in this key is a separate typographic character, not the ASCII hyphen.
    // Callers must pass that same character for the match to succeed.
    WORDS.put("Hora de Panamá · UTC−5","Panama time · UTC−5");
    WORDS.put("Idioma","Display language");
    WORDS.put("Idioma de los avisos","Announcement language");
    WORDS.put("Idioma, volumen y voces sin conexión","Language, volume and offline voices");
    WORDS.put("Inglés","English");
    WORDS.put("Inicia sesión","Sign in");
    WORDS.put("Inicia sesión con la cuenta del receptor.","Sign in with the receiving account.");
    // This key and the next one are two Spanish wordings for one English sentence, so either
    // caller text produces the same output.
    WORDS.put("Inicia sesión de nuevo. Las vinculaciones siguen guardadas.","Sign in again. Your phone connections are still saved.");
    WORDS.put("Inicia sesión de nuevo. Tus teléfonos siguen vinculados.","Sign in again. Your phone connections are still saved.");
    WORDS.put("Inicia sesión para compartir cobros","Sign in to share receipts");
    // Like the sign-out keys elsewhere in the table, this shows that distinct Spanish labels can
    // collapse to one English label. Lookup runs from Spanish to English only.
    WORDS.put("Iniciar sesión","Sign in");
    WORDS.put("Inicio","Home");
    // This key contains a colon, so only an exact match gives the full sentence. A variant input
    // falls back to "Inicio de apps", which is not a key, and is returned unchanged.
    WORDS.put("Inicio de apps: permitir inicio automático y ejecución en segundo plano.","App launch: allow auto-start and background activity.");
    WORDS.put("Instalar o revisar voces","Install or check voice data");
    WORDS.put("Intensidad: ","Playback level: ");
    WORDS.put("Invitaciones pendientes","Unused invitations");
    WORDS.put("Invitación no disponible","Invitation unavailable");
    WORDS.put("Invitación vencida o revocada","Invitation expired or revoked");
    WORDS.put("Invitar","Invite");
    WORDS.put("Invitar otro teléfono","Invite another phone");
    WORDS.put("Invitar por nombre de usuario","Invite by username");
    WORDS.put("La vinculación se guarda. No necesitas repetir la invitación.","Your connections are saved. You only need to accept once.");
    WORDS.put("Los audios se crearán otra vez cuando hagan falta. ¿Borrarlos?","Audio will be generated again when needed. Clear the cache?");
    WORDS.put("Recupera los últimos diez minutos y conserva la cola","Recovers the previous ten minutes; queued receipts do not expire");
    // Long sentences are matched as whole strings, so any change in the caller's wording, spacing
    // or punctuation makes the lookup miss. This sentence has no colon, so a missed lookup would
    // show it in Spanish.
    WORDS.put("Al recuperarse el teléfono receptor, los cobros elegibles de los diez minutos anteriores entran en orden a la cola; una vez admitidos se conservan hasta reproducirse y confirmarse. Solo las notificaciones antiguas del sistema que el teléfono emisor vuelve a escanear se guardan sin voz.","When the receiving phone recovers, eligible receipts from the previous ten minutes enter the announcement queue in order. Once admitted, they remain until successfully spoken and acknowledged. Only old system notifications rescanned by the sending phone are saved without speech.");
    WORDS.put("Los nombres varían por versión.","Menu names vary by system version.");
    WORDS.put("Mandarín","Mandarin");
    WORDS.put("Membresía anual","Annual membership");
    WORDS.put("Membresía inactiva o vencida","Membership is inactive or expired");
    WORDS.put("Membresía mensual","Monthly membership");
    WORDS.put("Membresía permanente","Lifetime membership");
    WORDS.put("Mis teléfonos","My phones");
    WORDS.put("Monto en dólares","Amount in dollars");
    WORDS.put("Monto inválido","Invalid amount");
    WORDS.put("Mostrar notificación de servicio","Show the background service notification");
    WORDS.put("Motor no disponible","Speech engine unavailable");
    WORDS.put("Motor sin respuesta","Speech engine did not respond");
    WORDS.put("No hay cobros para este día","No receipts for this day");
    WORDS.put("No se cerró la sesión","Sign-out failed. Connect to the Internet and try again.");
    WORDS.put("No se pudieron recuperar avisos","Could not recover retained notifications");
    WORDS.put("No se pudo generar voz","Could not generate audio with this engine");
    WORDS.put("No se pudo iniciar","Could not start. Check diagnostics.");
    // The keys with and without the diagnostics hint produce the same English sentence, so callers
    // using either wording show identical text.
    WORDS.put("No se pudo iniciar. Revisa el diagnóstico.","Could not start. Check diagnostics.");
    WORDS.put("No se pudo preparar la voz","Could not prepare offline voices. Please retry.");
    WORDS.put("No se puede abrir la página del sistema.","This phone does not provide that settings page.");
    WORDS.put("Nombre de este teléfono","This phone’s name");
    WORDS.put("Nombre del pagador (opcional)","Payer name (optional)");
    WORDS.put("Otros correos de cobros","Other payment emails");
    WORDS.put("Pausado","Paused");
    WORDS.put("Pega el enlace de invitación","Paste an invitation link");
    WORDS.put("Permisos del teléfono","Phone permissions");
    WORDS.put("Permitir actividad en segundo plano en los ajustes de batería de esta app.","Allow background activity in this app’s battery settings.");
    WORDS.put("Permitir inicio automático y actividad en segundo plano.","Allow auto-start and background battery use.");
    WORDS.put("Permitir inicio automático y quitar restricciones de batería.","Allow auto-start and remove battery restrictions.");
    WORDS.put("Preguntas frecuentes","Frequently asked questions");
    WORDS.put("Preparando voces integradas","Preparing built-in offline voices");
    WORDS.put("Preparando voz","Preparing audio");
    WORDS.put("Quejas y sugerencias","Feedback and suggestions");
    WORDS.put("Quejas, sugerencias y respuestas","Feedback, suggestions and replies");
    WORDS.put("Quitar vinculación","Remove connection");
    WORDS.put("Qué quieres escuchar","Receipt sources");
    WORDS.put("Recibido y reproducido","Received and announced");
    WORDS.put("Recibir avisos de ","Receive receipts from ");
    WORDS.put("Recibir de otro teléfono","Receive from another phone");
    WORDS.put("Recibir sus avisos de cobro","Receive this account’s payment announcements");
    WORDS.put("Reconexión solicitada","Reconnection requested");
    WORDS.put("Registro de cobros","Receipt records");
    WORDS.put("Reintentar","Retry");
    WORDS.put("Reproducido","Announced");
    WORDS.put("Reproduciendo","Playing");
    WORDS.put("Reproducir avisos pendientes al reconectar","Replay pending receipts after reconnecting");
    WORDS.put("Respuesta inválida","Service response unavailable");
    WORDS.put("Salir","Sign out");
    WORDS.put("Se acepta una sola vez. Después, la vinculación queda guardada.","Accept once. The connection will then stay saved.");
    WORDS.put("Se conservan los registros recibidos aunque no se reproduzcan. Para avisos nuevos, mantén ambos teléfonos conectados.","Received records are saved even without speech. Keep both phones online for new announcements.");
    WORDS.put("Se leen las notificaciones visibles de cobros, con tu permiso de acceso a notificaciones.","Reads visible payment notifications after you grant notification access.");
    // The key mixes Latin and non-Latin characters. The HashMap compares the exact character
    // sequence, so the caller must supply identical characters.
    WORDS.put("Se suman las notificaciones recibidas por 波音. No es un estado de cuenta bancario. Las muestras de voz no se cuentan.","Totals include receipt notifications collected by Boyin, not a bank statement. Voice previews are excluded.");
    WORDS.put("Servicio bloqueado","Background activity blocked by the phone");
    WORDS.put("Servicio temporalmente no disponible","Temporarily unavailable. Please try again.");
    WORDS.put("Sesión de la cuenta","Account session");
    WORDS.put("Sesión restaurada. Vinculaciones guardadas.","Signed in. Phone connections are saved.");
    WORDS.put("Sesión vencida","Session expired");
    // This sentence contains ">" separators but no colon, so only an exact match applies. Any
    // wording drift returns the whole Spanish text.
    WORDS.put("Si el sistema indica ajustes restringidos, revisa Información de la app > menú > Permitir ajustes restringidos, solo si confías en este APK. No todos los equipos tienen esta opción.","If your phone reports restricted settings, check App info > menu > Allow restricted settings, only for an APK you trust. This option is not available on every phone.");
    WORDS.put("Silenciado","Media volume is muted");
    WORDS.put("Sin conexión","Offline");
    WORDS.put("Sin conexión. Mostrando las vinculaciones guardadas.","Offline. Showing your saved phone connections.");
    WORDS.put("Sin motor de voz","No speech engine available");
    WORDS.put("Sin nombre","Name not provided");
    WORDS.put("Sin teléfonos vinculados","No linked phones yet");
    WORDS.put("Solo para una nueva vinculación","Only needed to add a new connection");
    WORDS.put("Te ayudamos a empezar","Getting started and troubleshooting");
    WORDS.put("Teléfono","Phone");
    WORDS.put("Teléfonos","Phones");
    WORDS.put("Tiempo de espera","Audio operation timed out");
    WORDS.put("Tiempo real y registros","Real-time announcements and records");
    WORDS.put("Todavía no hay avisos","No receipt notifications yet");
    WORDS.put("Total recibido","Total received");
    WORDS.put("Tu cuenta","Your account");
    WORDS.put("Tus cobros, en voz alta","Hear your payment receipts");
    WORDS.put("Tus vinculaciones se conservarán. Los envíos pendientes de este teléfono se borrarán. ¿Salir?","Your connections will remain saved. Pending sends on this phone will be cleared. Sign out?");
    WORDS.put("Una sesión por cuenta. Cada teléfono utiliza su propia cuenta.","One active session per account. Each phone uses its own account.");
    WORDS.put("Una sola sesión activa","One active session per account");
    // The first colon in this key is inside its address scheme. An exact input translates, but a
    // variant falls back to the text before that colon, which is no key, so it is returned
    // unchanged.
    WORDS.put("Usa https://dominio","Invalid service address");
    WORDS.put("Usa los ajustes del motor","Install voice data in the selected engine’s settings");
    WORDS.put("Usar una invitación","Use an invitation");
    WORDS.put("Usuario","Username");
    WORDS.put("Ver diagnóstico","View diagnostics");
    WORDS.put("Ver más","Load more");
    WORDS.put("Ver registros por día","View daily receipts");
    WORDS.put("Ver teléfonos vinculados","View linked phones");
    WORDS.put("Vincula una sola vez desde Teléfonos.","Set up your connection once under Phones.");
    WORDS.put("Vinculado","Linked");
    WORDS.put("Voces integradas sin conexión","Built-in offline voices");
    WORDS.put("Voces sin conexión listas","Offline voices are ready");
    WORDS.put("Volver","Back");
    WORDS.put("Volver a conectar el lector","Reconnect notification listener");
    WORDS.put("Volver al inicio","Back to home");
    WORDS.put("Voz","Voice");
    WORDS.put("Voz cantonesa no disponible","The selected engine has no Cantonese voice");
    WORDS.put("Voz en línea sin conexión","The online voice could not connect; choose an offline voice");
    WORDS.put("Voz pendiente","Speech pending");
    WORDS.put("Voz predeterminada del teléfono","Phone default speech engine");
    WORDS.put("Voz preparada","Voice data is ready");
    WORDS.put("Voz vacía","The engine returned empty audio");
    WORDS.put("Válidas por 7 días; las vinculaciones aceptadas se conservan.","Unused links expire after 7 days. Accepted connections remain saved.");
    WORDS.put("Ya está vinculado. No necesitas autorizar de nuevo.","Already linked. You do not need to authorize again.");
    WORDS.put("Yappy y aplicaciones bancarias","Yappy and banking apps");
    WORDS.put("Yappy · Bancos · Correo","Yappy · Banks · Email");
    WORDS.put("Yappy, bancos y correo","Yappy, banks and email");
    WORDS.put("¿Cancelar el enlace sin usar?","Cancel this unused invitation?");
    WORDS.put("¿Cerrar esta sesión?","Sign out this session?");
    WORDS.put("¿Quitar esta vinculación? Solo se volverá a conectar con una nueva autorización.","Remove this connection? Reconnecting will require fresh authorization.");
    WORDS.put("¿Recibir sus avisos?","Receive this account’s payment announcements?");
    // Iterating WORDS follows HashMap bucket order, which is unrelated to the order of these puts,
    // so nothing should depend on traversal order.
    WORDS.put("Último aviso","Latest receipt");
  }
  // Exact match first; otherwise translate the part before the first colon and keep the rest as is.
  static String text(String value){
    // Exact match wins, which is why keys that contain a colon get their own full translation
    // instead of the prefix one. A null argument is accepted by HashMap.containsKey and simply
    // fails this check.
    if(WORDS.containsKey(value)) return WORDS.get(value);
    // Only the first ASCII colon counts, so "A: b: c" is split before " b". A full-width colon is
    // never found and leaves idx at -1. A null value throws NullPointerException here, and an
    // empty string gives -1 and falls through to return itself.
    int idx=value.indexOf(":");
    // The condition idx>0 leaves strings that start with a colon unchanged. The prefix is not
    // trimmed, so "Error de voz : x" looks up "Error de voz " with a trailing space, finds nothing
    // and returns the input. The suffix is kept from the colon onward, with its spacing and any
    // further colons.
    if(idx>0&&WORDS.containsKey(value.substring(0,idx))) return WORDS.get(value.substring(0,idx))+value.substring(idx);
    // Text that is not found is returned as the same Spanish string, so a missing entry appears on
    // screen in Spanish instead of causing an error.
    return value;
  }
}
