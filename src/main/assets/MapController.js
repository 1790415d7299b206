// Controller the SDK injects once the page has run createMap(): every JsCommand calls
// controller.<name>(...) on it, and map events go back through MapsMessageHandler.postMessage.
var controller = (function (map) {
  var markers = {};
  var clusters = {};
  var popups = {};
  var nextPadding = null;
  var followLocation = false;
  var followBearing = false;
  var currentLocationMarkerId = null;

  function post(type, e, extra) {
    if (typeof MapsMessageHandler === 'undefined') return;
    var c = map.getCenter();
    var b = map.getBounds();
    var msg = {
      type: type,
      coords: {lat: c.lat, lng: c.lng},
      center: {lat: c.lat, lng: c.lng},
      zoom: map.getZoom(),
      bearing: map.getBearing(),
      userInitiated: !!(e && e.originalEvent),
      bounds: {
        _sw: {lat: b.getSouth(), lng: b.getWest()},
        _ne: {lat: b.getNorth(), lng: b.getEast()}
      }
    };
    if (e && e.lngLat) msg.coords = {lat: e.lngLat.lat, lng: e.lngLat.lng};
    if (e && e.point) msg.uiCoords = [e.point.x, e.point.y];
    for (var k in (extra || {})) msg[k] = extra[k];
    MapsMessageHandler.postMessage(JSON.stringify(msg));
  }

  ['move', 'moveStart', 'moveEnd', 'zoom', 'zoomStart', 'zoomEnd', 'rotate', 'rotateStart', 'rotateEnd']
    .forEach(function (type) {
      map.on(type.toLowerCase(), function (e) { post(type, e); });
    });
  map.on('click', function (e) { post('touch', e); });
  map.on('contextmenu', function (e) { post('longPress', e); });
  map.on('load', function (e) { post('load', e); });
  map.on('style.load', function (e) { post('styleLoad', e); });
  map.on('idle', function (e) { post('allResourcesLoaded', e); });

  // Marker images are served by the SDK's scheme handler under the hash it returned for them.
  function element(imageHash, width, height) {
    var el = document.createElement('img');
    el.src = 'mapssdk://image?hash=' + imageHash;
    el.style.width = width + 'px';
    el.style.height = height + 'px';
    return el;
  }

  function withPadding(options) {
    if (nextPadding) { options.padding = nextPadding; nextPadding = null; }
    return options;
  }

  return {
    map: map,
    addMarker: function (id, lngLat, imageHash, anchor, width, height, offsetX, offsetY) {
      if (markers[id]) markers[id].remove();
      var el = element(imageHash, width, height);
      el.addEventListener('click', function (ev) {
        ev.stopPropagation();
        post('clickOnMarker', null, {markerId: id, coords: {lat: lngLat[1], lng: lngLat[0]}});
      });
      var anchors = {bottomLeft: 'bottom-left', bottomRight: 'bottom-right', topLeft: 'top-left', topRight: 'top-right'};
      markers[id] = new maplibregl.Marker({element: el, anchor: anchors[anchor] || anchor, offset: [offsetX, offsetY]})
        .setLngLat(lngLat).addTo(map);
    },
    moveMarker: function (id, lngLat, animate, duration) {
      if (markers[id]) markers[id].setLngLat(lngLat);
      if (id === currentLocationMarkerId && followLocation) {
        map.easeTo({center: lngLat, duration: animate === 'true' ? Number(duration) : 0});
      }
    },
    removeMarker: function (id) {
      if (markers[id]) { markers[id].remove(); delete markers[id]; }
    },
    removeAllMarkers: function () {
      for (var id in markers) markers[id].remove();
      markers = {};
    },
    addCluster: function (markersData, id, radius, iconName, label) {
      clusters[id] = true;
      this.addSource(markersData, id, true);
      map.getSource(id).setClusterOptions && map.getSource(id).setClusterOptions({cluster: true, clusterRadius: radius});
      if (!map.getLayer(id)) {
        map.addLayer({id: id, type: 'symbol', source: id,
          layout: {'icon-image': iconName, 'text-field': label, 'icon-allow-overlap': true}});
        map.on('click', id, function (e) {
          post('clickOnCluster', e, {coords: {lat: e.lngLat.lat, lng: e.lngLat.lng}});
        });
      }
    },
    removeCluster: function (id) {
      if (!clusters[id]) return;
      this.removeLayer(id);
      this.removeSource(id);
      delete clusters[id];
    },
    addSource: function (geojson, id, isReplace) {
      var data = JSON.parse(geojson);
      var source = map.getSource(id);
      if (source && isReplace) { source.setData(data); return; }
      if (!source) map.addSource(id, {type: 'geojson', data: data});
    },
    addPolylineSource: function (geojson, id, isReplace) { this.addSource(geojson, id, isReplace); },
    addCircleSource: function (center, radius, steps, id) {
      var coords = [];
      var km = radius / 1000;
      var dx = km / (111.320 * Math.cos(center[1] * Math.PI / 180));
      var dy = km / 110.574;
      for (var i = 0; i <= steps; i++) {
        var t = (i / steps) * 2 * Math.PI;
        coords.push([center[0] + dx * Math.cos(t), center[1] + dy * Math.sin(t)]);
      }
      this.addSource(JSON.stringify({type: 'Feature', geometry: {type: 'Polygon', coordinates: [coords]}}), id, true);
    },
    addSourcesAndLayers: function (sourcesBase64, layersBase64) {
      var sources = JSON.parse(atob(sourcesBase64));
      var layers = JSON.parse(atob(layersBase64));
      var self = this;
      sources.forEach(function (s) { self.addSource(JSON.stringify(s.data), s.id, true); });
      layers.forEach(function (l) { if (!map.getLayer(l.id)) map.addLayer(l); });
    },
    removeSource: function (id) { if (map.getSource(id)) map.removeSource(id); },
    addLayer: function (layerId, sourceId, renderingType, paint) {
      if (map.getLayer(layerId)) map.removeLayer(layerId);
      map.addLayer({id: layerId, source: sourceId, type: renderingType, paint: JSON.parse(paint)});
    },
    removeLayer: function (id) { if (map.getLayer(id)) map.removeLayer(id); },
    changeStyle: function (style) { map.setStyle(style); },
    displayPopup: function (markerId, content) {
      if (!markers[markerId]) return;
      this.hidePopup(markerId);
      popups[markerId] = new maplibregl.Popup().setLngLat(markers[markerId].getLngLat()).setHTML(content).addTo(map);
    },
    hidePopup: function (markerId) {
      if (popups[markerId]) { popups[markerId].remove(); delete popups[markerId]; }
    },
    flyTo: function (options) {
      var o = {center: options.center, zoom: options.zoom, curve: options.curve,
        duration: options.animate ? options.duration : 0};
      if (options.bearing !== null) o.bearing = options.bearing;
      var p = options.padding;
      if (p && p.top !== null) o.padding = p;
      map.flyTo(withPadding(o));
    },
    fitBounds: function (bounds, animate) { map.fitBounds(bounds, withPadding({animate: animate})); },
    setZoom: function (zoom, animate) { map.easeTo(withPadding({zoom: zoom, duration: animate ? 300 : 0})); },
    zoomIn: function (zoom, animate) { map.easeTo({zoom: map.getZoom() + zoom, duration: animate ? 300 : 0}); },
    zoomOut: function (zoom, animate) { map.easeTo({zoom: map.getZoom() - zoom, duration: animate ? 300 : 0}); },
    setMinMaxZoom: function (min, max) { map.setMinZoom(min); map.setMaxZoom(max); },
    setBearing: function (bearing, animate) { map.rotateTo(bearing, {duration: animate ? 300 : 0}); },
    setPadding: function (padding, animate) { map.easeTo({padding: padding, duration: animate ? 300 : 0}); },
    setNextPadding: function (padding) { nextPadding = padding; },
    enableDragPan: function (enabled) { enabled ? map.dragPan.enable() : map.dragPan.disable(); },
    enableZoomRotate: function (enabled) {
      enabled ? map.touchZoomRotate.enable() : map.touchZoomRotate.disable();
    },
    setupCurrentLocationMarker: function (markerId) { currentLocationMarkerId = markerId; },
    setCurrentLocation: function (lngLat, bearing, accuracy) {
      if (currentLocationMarkerId && markers[currentLocationMarkerId]) markers[currentLocationMarkerId].setLngLat(lngLat);
      if (followLocation) map.easeTo(followBearing && bearing !== null ? {center: lngLat, bearing: bearing} : {center: lngLat});
    },
    setCurrentLocationHidden: function (hidden) {
      var m = markers[currentLocationMarkerId];
      if (m) m.getElement().style.display = hidden ? 'none' : '';
    },
    setFollowLocation: function (follow) { followLocation = follow; },
    setFollowBearing: function (follow) { followBearing = follow; if (!follow) map.rotateTo(0); },
    setDriveMode: function (drive) { map.setPitch(drive ? 60 : 0); },
    longTap: function (point) {
      var lngLat = map.unproject(point);
      post('longPress', {lngLat: lngLat, point: {x: point[0], y: point[1]}});
    },
    getCoordinates: function (point) {
      var lngLat = map.unproject(point);
      return JSON.stringify({lat: lngLat.lat, lng: lngLat.lng});
    },
    getScreenCoordinates: function (lngLat) {
      var p = map.project(lngLat);
      return JSON.stringify({x: p.x, y: p.y});
    }
  };
})(map);
