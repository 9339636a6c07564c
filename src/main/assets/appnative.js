(function () {
  if (window.AppNative && typeof window.AppNative.invoke === 'function') return;
  var pending = {};
  var listeners = {};
  var counter = 0;
  var channel = window.appNativeBridge;

  function complete(id, response) {
    var resolve = pending[id];
    if (!resolve) return;
    delete pending[id];
    resolve(response && typeof response === 'object' ? response
      : { ok: false, error: { code: 'NATIVE_ERROR', message: 'The native reply was not valid.', retryable: true } });
  }

  function invoke(method, payload, options) {
    var id = 'an_' + Date.now().toString(36) + '_' + (++counter);
    var request = { protocol: 1, id: id, method: method, payload: payload || {} };
    if (options && options.timeoutMs) request.timeoutMs = options.timeoutMs;
    if (window.__AppNativeSecureToken) request.bridgeAuth = window.__AppNativeSecureToken;
    return new Promise(function (resolve) {
      pending[id] = resolve;
      var text = JSON.stringify(request);
      if (channel && typeof channel.postMessage === 'function') {
        channel.postMessage(text);
      } else if (window.__AppNativeJava && typeof window.__AppNativeJava.invoke === 'function') {
        window.__AppNativeJava.invoke(text);
      } else {
        complete(id, { ok: false, error: { code: 'CAPABILITY_UNAVAILABLE', message: 'The native bridge is not available.', retryable: false } });
      }
    });
  }

  function on(name, listener) {
    (listeners[name] = listeners[name] || []).push(listener);
    return function () { off(name, listener); };
  }

  function off(name, listener) {
    var list = listeners[name] || [];
    var index = list.indexOf(listener);
    if (index >= 0) list.splice(index, 1);
  }

  window.__AppNativeComplete = complete;
  window.__AppNativeEvent = function (name, payload) {
    (listeners[name] || []).slice().forEach(function (listener) {
      try { listener(payload); } catch (e) {}
    });
  };
  if (channel && typeof channel.addEventListener === 'function') {
    channel.addEventListener('message', function (event) {
      var message;
      try { message = JSON.parse(event.data); } catch (e) { return; }
      if (message && message.id) window.__AppNativeComplete(String(message.id), message.result);
    });
  }
  window.AppNative = { invoke: invoke, on: on, off: off };
})();
