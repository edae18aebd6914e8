<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.linkserver.plugin.context.mobile.SessionContext, java.net.URLEncoder" %>
<%
  SessionContext sessionContext = SessionContext.from(session);
  if (sessionContext == null)
  {
    response.sendRedirect("login.jsp");
    return;
  }
  String query = "widget=" + URLEncoder.encode(sessionContext.getWidget() != null ? sessionContext.getWidget() : "", "UTF-8");
  if (sessionContext.getContext() != null && sessionContext.getContext().length() > 0)
    query += "&defaultContext=" + URLEncoder.encode(sessionContext.getContext(), "UTF-8");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Widget player</title>
</head>
<body>
<canvas id="screen" width="1" height="1" tabindex="1"></canvas>
<script>
// RFB 3.3 over a WebSocket (subprotocol "binary"): the widget's frame comes as raw rectangles of
// 32-bit pixels; clicks and keys go back as pointer and key events.
(function () {
  var canvas = document.getElementById('screen'), ctx = canvas.getContext('2d');
  var ws = new WebSocket((location.protocol == 'https:' ? 'wss://' : 'ws://') + location.host
      + location.pathname.replace(/[^\/]*$/, '') + 'ws?<%= query %>', 'binary');
  var KEYS = { Backspace: 0xff08, Tab: 0xff09, Enter: 0xff0d, Escape: 0xff1b, Delete: 0xffff, Home: 0xff50, End: 0xff57,
      ArrowLeft: 0xff51, ArrowUp: 0xff52, ArrowRight: 0xff53, ArrowDown: 0xff54, PageUp: 0xff55, PageDown: 0xff56,
      Insert: 0xff63, Shift: 0xffe1, Control: 0xffe3, Alt: 0xffe9 };
  var step = 0, buttons = 0;
  ws.binaryType = 'arraybuffer';

  function send(bytes) { ws.send(new Uint8Array(bytes).buffer); }
  function u16(v) { return [v >> 8 & 255, v & 255]; }
  function u32(v) { return [v >>> 24 & 255, v >> 16 & 255, v >> 8 & 255, v & 255]; }
  function request(incremental) { send([3, incremental ? 1 : 0].concat(u16(0), u16(0), u16(canvas.width), u16(canvas.height))); }

  ws.onmessage = function (e) {
    var data = new DataView(e.data);
    if (step == 0) {
      // the server's protocol version, answered with the same
      send(Array.prototype.slice.call(new Uint8Array(e.data)));
      step = 1;
    } else if (step == 1) {
      // security type: none; ClientInit: shared
      send([1]);
      step = 2;
    } else if (step == 2) {
      // ServerInit: the frame's size; the client asks for little-endian 0x00RRGGBB pixels, raw encoding and the whole frame
      canvas.width = data.getUint16(0);
      canvas.height = data.getUint16(2);
      send([0, 0, 0, 0, 32, 24, 0, 1].concat(u16(255), u16(255), u16(255), [16, 8, 0, 0, 0, 0]));
      send([2, 0].concat(u16(1), u32(0)));
      request(false);
      step = 3;
    } else if (data.getUint8(0) == 0) {
      // FramebufferUpdate: x, y, width, height, encoding, then the pixels
      var count = data.getUint16(2), pos = 4;
      for (var i = 0; i < count; i++) {
        var x = data.getUint16(pos), y = data.getUint16(pos + 2), w = data.getUint16(pos + 4), h = data.getUint16(pos + 6);
        pos += 12;
        if (x + w > canvas.width || y + h > canvas.height) {
          // the frame grew after ServerInit (its widget sized it): the canvas grows with it, keeping what it shows
          var shown = ctx.getImageData(0, 0, canvas.width, canvas.height);
          canvas.width = Math.max(canvas.width, x + w);
          canvas.height = Math.max(canvas.height, y + h);
          ctx.putImageData(shown, 0, 0);
        }
        if (w > 0 && h > 0) {
          var image = ctx.createImageData(w, h), pixels = new Uint8Array(e.data, pos, w * h * 4);
          for (var p = 0; p < pixels.length; p += 4) {
            image.data[p] = pixels[p + 2];
            image.data[p + 1] = pixels[p + 1];
            image.data[p + 2] = pixels[p];
            image.data[p + 3] = 255;
          }
          ctx.putImageData(image, x, y);
        }
        pos += w * h * 4;
      }
      setTimeout(function () { request(true); }, count > 0 ? 0 : 250);
    }
  };

  function pointer(e) {
    var r = canvas.getBoundingClientRect();
    if (step == 3)
      send([5, buttons].concat(u16(Math.max(0, Math.round(e.clientX - r.left))), u16(Math.max(0, Math.round(e.clientY - r.top)))));
  }
  canvas.onmousemove = pointer;
  canvas.onmousedown = function (e) { if (e.button < 3) buttons |= 1 << e.button; canvas.focus(); pointer(e); e.preventDefault(); };
  canvas.onmouseup = function (e) { if (e.button < 3) buttons &= ~(1 << e.button); pointer(e); };
  canvas.oncontextmenu = function (e) { e.preventDefault(); };

  function key(down) {
    return function (e) {
      var sym = KEYS[e.key] || (e.key.length == 1 ? e.key.charCodeAt(0) : 0);
      if (sym > 0xff && !KEYS[e.key])
        sym |= 0x01000000;
      if (sym && step == 3) {
        send([4, down ? 1 : 0, 0, 0].concat(u32(sym)));
        e.preventDefault();
      }
    };
  }
  canvas.onkeydown = key(true);
  canvas.onkeyup = key(false);
})();
</script>
</body>
</html>
