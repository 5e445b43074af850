/*
 * Downloads one camera's thumbnail synchronously with a new OkHttpClient. The body is written to
 * response.txt in a fresh temporary directory, and that file goes into GlobalVariables.pendingList
 * so SelectCamFragment deletes it on dismiss.
 */
package br.tv.cdn.nvr.utils

import br.tv.cdn.nvr.mosaic.GlobalVariables
import java.io.File
import java.io.FileOutputStream
import kotlin.io.path.createTempDirectory
import okhttp3.OkHttpClient
import okhttp3.Request

object ThumbService{
     fun downloadThumbnail(cameraID: Int, token: String): File? {
        val client = OkHttpClient()

        val baseURL = "https://nvr.example/api/nvr-edge/v1/devices/cameras"
        val path = "thumbnail"
        val request = Request.Builder().url("$baseURL/$path/$cameraID?t=$token").build()

        try {
            // execute blocks the calling thread, so this must not run on Android's main thread.
            val response = client.newCall(request).execute()

            // A status outside 200–299 returns null without creating a file.
            if (!response.isSuccessful) {
                return null
            }
            val tempDirectory = createTempDirectory().toFile()
            val responseFile = File(tempDirectory, "response.txt")

            val responseBytes = response.body?.bytes()
            // With no body, the file is never written, yet it is still registered and returned.
            if (responseBytes != null) {
                FileOutputStream(responseFile).use { outputStream ->
                    outputStream.write(responseBytes)
                }
            }

            response.body?.close() // Close the response body to release resources

            GlobalVariables.pendingList.add(responseFile);
            return responseFile;
        } catch (e: Exception) {
            // Any exception, such as a network or I/O failure, is printed and the method returns
            // null.
            println(e)
        }
        return null
    }
}
