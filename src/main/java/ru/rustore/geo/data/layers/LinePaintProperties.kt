package ru.rustore.geo.data.layers

/**
 * Свойства для отрисовки линии.
 *
 * @property lineColor Цвет линии.
 * @property lineWidth Ширина линии.
 * @property lineOpacity Непрозрачность линии.
 * @property lineDasharray Параметры пунктирной линии.
 * Первое число в паре определяет длину штриха, а второе — длину промежутка.
 * @property lineGradient Градиент линии.
 */
data class LinePaintProperties(
    val lineColor: PaintColor = PaintColor.SourceColor(),
    val lineWidth: Int = 4,
    val lineOpacity: PaintOpacity = PaintOpacity.SourceOpacity(),
    val lineDasharray: Pair<Float, Float> = Pair(0f,0f),
    val lineGradient: LineGradient? = null
) : PaintProperties
