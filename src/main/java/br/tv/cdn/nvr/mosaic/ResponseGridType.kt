package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.ResponseGridDTO
import com.google.gson.reflect.TypeToken

/**
 * Subclass token carrying ResponseGridDTO for Gson deserialization.
 */
class ResponseGridType : TypeToken<ResponseGridDTO>()
