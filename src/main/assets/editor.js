/* Card editor shared by indexorientation.html (new card) and the two saved-card pages.
   The page sets CARD_SOURCE ("new" or "saved") and CARD_DEFAULT ([w, h], used only when the
   JSON carries no size). window.Android is the activity's WebAppInterface. */
var canvas = new fabric.Canvas('c', { preserveObjectStacking: true });
var card = { width: CARD_DEFAULT[0], height: CARD_DEFAULT[1], marker: null };
var states = [];      // earlier canvas states, newest last (for Undo)
var current = null;   // the state recorded by the last save()
var restoring = false;

function msg(text) { document.getElementById('msg').textContent = text || ''; }

// fabric 5.3.0 cannot save a text whose JSON had no "styles"; give it an empty set.
function fixStyles(o, obj) { if (obj && obj.text !== undefined && !obj.styles) obj.styles = {}; }

function snapshot() { return JSON.stringify(canvas.toJSON(['selectable', 'evented'])); }

// Records the canvas state after a change; Undo steps back to the state before it.
function save() {
  if (restoring) return;
  var s = snapshot();
  if (s === current) return;
  if (current !== null) states.push(current);
  if (states.length > 30) states.shift();
  current = s;
}

function undo() {
  if (!states.length) return;
  current = states.pop();
  restoring = true;
  canvas.loadFromJSON(current, function () { restoring = false; canvas.renderAll(); }, fixStyles);
}

// Shows the card at screen width; the canvas keeps the card's own size for export.
function fit() {
  var s = Math.min(1, (document.documentElement.clientWidth - 16) / card.width);
  canvas.setDimensions({ width: card.width * s + 'px', height: card.height * s + 'px' }, { cssOnly: true });
  canvas.calcOffset();
}

function load(text, done) {
  var data;
  try { data = JSON.parse(text); } catch (e) { data = null; }
  if (!data || !data.objects) { msg('No card to show.'); return; }
  var bg = data.objects[0] || {};
  card.width = data.width || bg.width || card.width;
  card.height = data.height || bg.height || card.height;
  card.marker = data.marker || null;
  canvas.setDimensions({ width: card.width, height: card.height });
  fit();
  canvas.loadFromJSON(data, function () { canvas.renderAll(); done && done(); }, fixStyles);
}

function addPhoto(src, size, done) {
  fabric.Image.fromURL(src, function (img, failed) {
    if (!failed && img.width) {
      img.scaleToWidth(size);
      // bottom-right corner, inside the card's frame
      img.set({ left: card.width - img.getScaledWidth() - 40, top: card.height - img.getScaledHeight() - 40 });
      canvas.add(img);
      canvas.renderAll();
    }
    done();
  });
}

function commitEditing() {
  var o = canvas.getActiveObject();
  if (o && o.isEditing) o.exitEditing();
  canvas.discardActiveObject();
  canvas.renderAll();
}

function image(format) {
  commitEditing();
  var url = canvas.toDataURL({ format: format, quality: 0.95, multiplier: 1 });
  return url.substring(url.indexOf(',') + 1);   // plain base64, no "data:...;base64," prefix
}

function cardJson() {
  var o = canvas.toJSON(['selectable', 'evented']);
  var out = { version: o.version };
  if (card.marker) out.marker = card.marker;
  out.width = card.width;
  out.height = card.height;
  for (var k in o) if (!(k in out)) out[k] = o[k];
  return JSON.stringify(out);
}

function on(id, fn) { document.getElementById(id).addEventListener('click', fn); }

on('undo', undo);
on('savecard', function () { var j = cardJson(); Android.saveall(j, image('png')); });
on('png', function () { Android.savePNG(image('png'), '1'); });
on('jpeg', function () { Android.saveJPEG(image('jpeg')); });
on('pdf', function () { Android.PDFDownloader(image('png')); });

// The photo input opens the activity's file chooser, which adds the cropped photo itself.
canvas.on('object:modified', save);
canvas.on('text:editing:exited', save);
window.addEventListener('resize', fit);

if (!window.Android) {
  msg('Editor bridge not available.');
} else if (CARD_SOURCE === 'new') {
  load(Android.getlogojson(), function () {
    var photo = Android.getlogosrc();
    if (photo) addPhoto(photo, Math.min(card.width, card.height) * 0.18, save);
    else save();
  });
} else {
  load(Android.loadJSONFromFolder(), save);
}
