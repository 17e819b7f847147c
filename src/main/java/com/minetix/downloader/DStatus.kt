/*
 * Download states; Appdata resets six of them to INTERROMPIDO on load.
 */
package com.minetix.downloader

enum class DStatus {
  INTERROMPIDO,
  AGUARDANDO,
  INICIANDO,
  SALVANDO,
  PAUSADO,
  ERRO,
  INSTALAR,
  INSTALANDO,
  RECUPERANDO,
  DONE
}
