// Client functions the web desktop's Java calls.
var WebDesktop = {
  Menu: {
    menuX: 0,
    menuY: 0,
    modalities: 0,
    calculateMenuCoords: function(event, dx, dy) {
      event = event || window.event;
      WebDesktop.Menu.menuX = event.clientX + (document.documentElement.scrollLeft || document.body.scrollLeft) + dx;
      WebDesktop.Menu.menuY = event.clientY + (document.documentElement.scrollTop || document.body.scrollTop) + dy;
    },
    modalityAdd: function() {
      WebDesktop.Menu.modalities++;
      document.body.style.overflow = 'hidden';
    },
    modalityRemove: function() {
      if (WebDesktop.Menu.modalities > 0) WebDesktop.Menu.modalities--;
      if (WebDesktop.Menu.modalities == 0) document.body.style.overflow = '';
    }
  },
  fillClientInfo: function(form) {
    var ua = navigator.userAgent, browser = 'Unknown', version = '0', m;
    if ((m = ua.match(/Firefox\/([\d.]+)/))) { browser = 'Firefox'; version = m[1]; }
    else if ((m = ua.match(/Chrome\/([\d.]+)/))) { browser = 'Chrome'; version = m[1]; }
    else if ((m = ua.match(/MSIE ([\d.]+)/))) { browser = 'Explorer'; version = m[1]; }
    form.OS.value = navigator.platform;
    form.browser.value = browser;
    form.version.value = parseFloat(version);
    form.clientWidth.value = document.documentElement.clientWidth;
    form.clientHeight.value = document.documentElement.clientHeight;
  },
  expressionFocus: function(area, focused) {
    var hidden = document.getElementById(area.id.replace(/expression$/, 'isExpressionInFocus'));
    var caret = document.getElementById(area.id.replace(/expression$/, 'caretPosition'));
    if (hidden) hidden.value = focused ? '1' : '0';
    if (caret) caret.value = area.selectionStart;
  }
};

// Fires the first link inside the element (the context menu link of a node or cell).
function clickInternalHrefNode(element, event) {
  var link = element && element.tagName == 'A' ? element : (element ? element.getElementsByTagName('a')[0] : null);
  if (link && link.onclick) link.onclick(event);
  else if (link) link.click();
}

// Inserts text at the caret of the expression editor's text area.
function insertOperationIntoExpression(text) {
  var areas = document.getElementsByTagName('textarea'), area = null;
  for (var i = 0; i < areas.length; i++) if (/expression$/.test(areas[i].id)) area = areas[i];
  if (!area) return;
  var start = area.selectionStart || 0, end = area.selectionEnd || start;
  area.value = area.value.substring(0, start) + text + area.value.substring(end);
  area.selectionStart = area.selectionEnd = start + text.length;
  area.focus();
}

// Opens a widget's dialog in the element of that id, with the clipboard text it starts with.
function dialogCreate(id, clipboardText) {
  var element = document.getElementById(id);
  if (!element) return;
  element.setAttribute('data-clipboard', decodeURIComponent(clipboardText || ''));
  element.style.display = 'block';
}

// The sound player the desktop's alerts use.
var soundManager = {
  supported: function() { return typeof Audio != 'undefined'; },
  createSound: function(options) { return new Audio(options.url); }
};
