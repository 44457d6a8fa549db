package com.britevo.mobile

/** 识图的一行：box 是四角坐标（x0,y0 … x3,y3，从左上顺时针），symbols 是逐字符中心点 */
data class OcrLine(val box: FloatArray, val symbols: List<OcrSymbol>)

data class OcrSymbol(val text: String, val x: Float, val y: Float)
