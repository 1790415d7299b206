/*
 * Wraps HTML fragments in a full page styled with the app's color resources, for display in a web
 * view. Each method reads three color resources, turns each into a CSS hex string and interpolates
 * them, together with the caller's markup, into a fixed template. The banner variant switches to
 * the light font and adds list styling.
 */
package ru.cyvezo.transport.utils

import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

@Keep
object WebViewHelper
{
    fun formatHtmlData(data: String): String
    {
        // getColor returns an ARGB int; the mask drops the alpha byte and %06x zero-pads to six
        // digits, so 0xFF0A33CC becomes #0a33cc.
        val action = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.textActionColor) and 0xFFFFFF)
        val text = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.textTitleColor) and 0xFFFFFF)
        val background = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.solidWhiteBackgroundColor) and 0xFFFFFF)

        // data goes into the body unchanged, so it must already be markup. Images are widened by
        // 30px and shifted 15px left, which cancels the body's side padding and lets them span the
        // full width.
        return """<!DOCTYPE html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <meta http-equiv="X-UA-Compatible" content="IE=edge">
  <meta name="viewport" content="width=device-width, initial-scale=1" />
  <style type="text/css">
    html, body
    {
     height: 100%;
     margin: 0;
    }

    @font-face
    {
     font-family: opensans_regular;
     src: url("file:///android_asset/fonts/opensans_regular.ttf")
    }

    body
    {
     background-color: $background;
     color: $text;
     font-family: opensans_regular;
     font-size: 14px;
     line-height: 1.42857143;
     overflow-x: hidden;
     overflow-y: auto;
     padding: 0 15px;
    }

    p
    {
     margin: 0 0 10px;
    }
    a,
    a:active,
    a:hover
    {
     color: $action;
     text-decoration: none;
     outline: 0;
    }
    img
    {
     width: calc(100% + 30px);
     margin: 0 -15px;
    }
  </style>
</head>

<body>
$data
</body>"""
    }

    // Builds the same page as formatHtmlData, but with the light font, list markers in the action
    // color and lists without indentation.
    fun formatHtmlDataBanner(data: String): String
    {
        val action = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.textActionColor) and 0xFFFFFF)
        val text = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.textTitleColor) and 0xFFFFFF)
        val background = "#%06x".format(ContextCompat.getColor(App.AppState.context, R.color.solidWhiteBackgroundColor) and 0xFFFFFF)

        return """<!DOCTYPE html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <meta http-equiv="X-UA-Compatible" content="IE=edge">
  <meta name="viewport" content="width=device-width, initial-scale=1" />
  <style type="text/css">
    html, body
    {
     height: 100%;
     margin: 0;
    }

    @font-face
    {
     font-family: opensans_light;
     src: url("file:///android_asset/fonts/opensans_light.ttf")
    }

    body
    {
     background-color: $background;
     color: $text;
     font-family: opensans_light;
     font-size: 14px;
     line-height: 1.42857143;
     overflow-x: hidden;
     overflow-y: auto;
     padding: 0 15px;
    }

    p
    {
     margin: 0 0 10px;
    }
    a,
    a:active,
    a:hover
    {
     color: $action;
     text-decoration: none;
     outline: 0;
    }
    img
    {
     width: calc(100% + 30px);
     margin: 0 -15px;
    }
 li::marker
{
 color: $action;
}
ul
{
 padding: 0;
 margin: 7px 0;
}
  </style>
</head>

<body>
$data
</body>"""
    }
}
