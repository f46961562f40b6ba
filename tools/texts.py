# The game's texts, Spanish and plain ASCII (the bitmap font maps bytes 32..126), in the four groups
# MainClass.loadTexts reads: 113 screen texts, 20 menu labels, 63 help lines, 6 driver names.
SCREEN = [
    "Continuar", "Salir", "Cargando", "Circuito", "Atras",            # 0-4
    "bloqueado", "Comprar", "Ayuda", "", "OK",                         # 5-9
    "Pulsa una tecla", "Nuevo record", "Pago no realizado", "Carrera", "Elige circuito",  # 10-14
    "Elegir", "terminada", "Ajustes del coche", "No disponible", "Disponible el",      # 15-19
    "Prueba mas tarde", "Motor normal", "Motor potente", "Motor maximo", "Neumatico duro",  # 20-24
    "Neumatico blando", "Cambiar", "Aceptar", "Descargando", "Campeonato",            # 25-29
    "Clasificacion", "Record", "Clasificacion", "Resultados", "Campeonato",           # 30-34
    "Piloto", "Tiempo", "Puntos", "Sesion terminada", "Campeon",                      # 35-39
    "FIN DEL CAMPEONATO", "Puesto", "Has terminado", "el campeonato", "Sigue intentandolo",  # 40-44
    "Eres el campeon", "Descarga completa", "Mejor vuelta", "Tienda", "Conectando...",  # 45-49
    "", "",                                                            # 50-51
    "Montecarlo", "Interlagos", "Silverstone", "Monza", "Suzuka",      # 52-56 track names
    "Hockenheim", "Imola", "Spa", "Melbourne",                         # 57-60
    "Error de conexion", "Reintentar", "Enviar", "Cancelar", "Ranking",   # 61-65
    "Mejor tiempo", "Tu nombre", "Enviar tiempo?", "Circuito", "no comprado",  # 66-70
    "Arriba y abajo: letra", "Izquierda y derecha:", "posicion", "Arriba y abajo: letra",  # 71-74
    "Izquierda y derecha:", "posicion", "Nombre de partida", "Jugador", "Partida",     # 75-79
    "Conectado", "Espera por favor", "Conectando al servidor", "Crear partida", "Unirse",  # 80-84
    "Jugadores", "Sala", "Empezar", "Salir", "Esperando jugadores",   # 85-89
    "Faltan jugadores", "Carrera lista", "Esperando al anfitrion", "Saliendo", "de la partida",  # 90-94
    "Sin respuesta", "del servidor", "--'--''-", "", "",               # 95-99
    "Suscripcion", "Suscripcion hecha", "Ya puedes jugar", "", "Nuevo jugador",  # 100-104
    "en la sala", "", "", "", "",                                      # 105-109
    "Servicio no disponible", "Error de red", "Comprueba la conexion", # 110-112
]
MENUS = [
    "Ayuda", "Jugar", "Opciones", "Salir",                 # menu 0
    "Sonido:", "Vueltas", "Atras",                         # menu 1, options
    "Practica", "Carrera", "Campeonato", "Atras",          # menu 2, offline modes
    "Un jugador", "En linea", "Atras",                     # menu 3, play
    "Crear", "Unirse", "Cualquiera", "Atras",              # menu 4, online
    " No", " Si",                                          # the two sound values
]
HELP = [
    "OBJETIVO", "Gana carreras de", "Formula 1 en nueve", "circuitos del mundo.", "Llega el primero",
    "a la meta.",
    "CONTROLES", "Acelera solo.", "Abajo: frenar", "Izquierda y derecha:", "girar",
    "Tecla suave: pausa",
    "PRACTICA", "Corre solo en el", "circuito y mejora", "tus tiempos por", "vuelta.", "Sin rivales.",
    "CARRERA", "Seis coches en la", "parrilla. Sales el", "ultimo.", "Adelanta a todos.",
    "CAMPEONATO", "Una vuelta de", "clasificacion fija", "la parrilla. Luego", "la carrera da",
    "puntos: 10, 8, 6,", "5, 4 y 3. Corre", "todos los circuitos", "abiertos.",
    "AJUSTES", "Antes de correr", "elige motor,", "neumaticos y", "frenos. Mas motor",
    "da mas velocidad", "y aceleracion.", "",
    "OPCIONES", "Sonido si o no.", "Vueltas: 3, 5 o 7.", "Al volver se", "guardan los",
    "ajustes en el", "telefono.", "",
    "RECORDS", "Cada circuito", "guarda su mejor", "tiempo total.", "Con 3 vueltas",
    "puedes enviarlo.",
    "EN LINEA", "Con suscripcion", "crea una partida", "o unete a otra.", "Hasta cuatro",
    "jugadores corren", "a la vez en el", "mismo circuito.", "Suerte!",
]
DRIVERS = ["TU", "ROJO", "AZUL", "VERDE", "AMARILLO", "BLANCO"]

assert len(SCREEN) == 113 and len(MENUS) == 20 and len(HELP) == 63 and len(DRIVERS) == 6, (
    len(SCREEN), len(MENUS), len(HELP))
